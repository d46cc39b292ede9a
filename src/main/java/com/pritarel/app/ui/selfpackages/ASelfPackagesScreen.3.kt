package com.pritarel.app.ui.selfpackages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pritarel.app.ui.components.BottomSheet
import com.pritarel.app.ui.components.CropMode
import com.pritarel.app.ui.components.CropRequest
import com.pritarel.app.ui.components.CropTarget
import com.pritarel.app.ui.components.LazyAsyncImage
import com.pritarel.app.ui.components.SheetFooter
import com.pritarel.app.ui.components.PritarelTextField

// Bottom sheet for creating or editing a package: a form body and a save/cancel footer.
@Composable
private fun PackagePanel(model: ASelfPackagesViewModel, onPickImage: (CropRequest) -> Unit) {
    // Every callback below is wrapped in remember(model), so each keeps one lambda instance across
    // recompositions and is rebuilt only when the model changes.
    val state by model.state.collectAsState()
    val form = state.form
    // A panelId above zero opens the sheet as an edit, otherwise as a create. Save stays disabled
    // while a save is running or while creationUnconfirmed is set, so one tap cannot send a second
    // save.
    BottomSheet(
        title = if (state.panelId > 0) "编辑套餐" else "新建套餐",
        onDismiss = remember(model) { { model.closePanel() } },
        footer = {
            SheetFooter(
                cancelLabel = "取消",
                confirmLabel = if (state.saving) "保存中..." else "保存",
                onCancel = remember(model) { { model.closePanel() } },
                onConfirm = remember(model) { { model.save() } },
                confirmEnabled = !state.saving && !state.creationUnconfirmed,
            )
        },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp)) {
            // The tap only sends a crop request for a self-package image. The picked result is
            // handled by whoever supplies onPickImage.
            LazyAsyncImage(
                url = form.image.value,
                width = 58.dp,
                height = 58.dp,
                contentDescription = "图片",
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable { onPickImage(CropRequest(CropMode.IMAGE, CropTarget.SELF_PACKAGE)) },
            )
            // weight(1f) gives the title the row width left after the 58dp image.
            PritarelTextField(
                value = form.title,
                onValueChange = remember(model) { { value: String -> model.updateForm { copy(title = value) } } },
                label = "套餐标题",
                placeholder = "标题",
                modifier = Modifier.weight(1f).padding(start = 12.dp),
            )
        }
        // The amount is stored as raw text. The decimal keyboard only picks the layout and does
        // not filter pasted text, so amountError carries the validation result.
        PritarelTextField(
            value = form.amount,
            onValueChange = remember(model) { { value: String -> model.updateForm { copy(amount = value) } } },
            label = "金额",
            placeholder = "如: 9.99",
            keyboardType = KeyboardType.Decimal,
            error = state.amountError,
            modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
        )
        PritarelTextField(
            value = form.descriptionMd,
            onValueChange = remember(model) { { value: String -> model.updateForm { copy(descriptionMd = value) } } },
            label = "描述 (Markdown)",
            placeholder = "描述 (Markdown)",
            singleLine = false,
            minLines = 3,
            modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
        )
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
            Switch(
                checked = form.isEnabled,
                onCheckedChange = remember(model) { { checked: Boolean -> model.updateForm { copy(isEnabled = checked) } } },
            )
            Text("是否启用", color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.padding(start = 8.dp))
        }
    }
}
