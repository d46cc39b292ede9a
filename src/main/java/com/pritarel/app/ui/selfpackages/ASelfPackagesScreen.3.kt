package com.pritarel.app.ui.selfpackages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.pritarel.app.ui.components.BottomSheet
import com.pritarel.app.ui.components.CropRequest
import com.pritarel.app.ui.components.SheetFooter

// Bottom sheet for creating or editing a package: a form body and a save/cancel footer.
@Composable
internal fun PackagePanel(model: ASelfPackagesViewModel, onPickImage: (CropRequest) -> Unit) {
    // Every callback below is wrapped in remember(model), so each keeps one lambda instance across
    // recompositions and is rebuilt only when the model changes.
    val panelState = model.state.collectAsState()
    val state by panelState
    val form = state.form
    // A panelId above zero opens the sheet as an edit, otherwise as a create. Save stays disabled
    // while a save is running or while creationUnconfirmed is set, so one tap cannot send a second
    // save.
    BottomSheet(
        title = if (state.panelId > 0) "编辑套餐" else "新建套餐",
        onDismiss = remember(model) { { model.closePanel() } },
        footer = {
            SheetFooter(
                cancelText = "取消",
                confirmText = if (state.saving) "保存中..." else "保存",
                onCancel = remember(model) { { model.closePanel() } },
                onConfirm = remember(model) { { model.save() } },
                confirmEnabled = !state.saving && !state.creationUnconfirmed,
            )
        },
    ) {
        PackagePanelContent(form, model, onPickImage, panelState)
    }
}
