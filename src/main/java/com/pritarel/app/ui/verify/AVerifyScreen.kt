package com.pritarel.app.ui.verify

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.ImagePreview
import com.pritarel.app.ui.components.ModalConfirm
import com.pritarel.app.ui.components.ModalInput
import com.pritarel.app.ui.components.PageScaffold

// Screen composable that wires the verify view model to its reject, preview,
// makeup-confirm and panel dialogs.
@Composable
fun AVerifyScreen(entryUid: Long, openId: Long) {
    // Keying by entryUid gives each entry its own view model, so state from one entry never
    // carries over to another.
    val model = viewModel<AVerifyViewModel>(key = "a-verify-$entryUid")
    val uiState by model.state.collectAsState()
    val nav = ServiceLocator.navigator

    // Runs once when the screen enters composition; recompositions and a later change of openId do
    // not call onShow again.
    LaunchedEffect(Unit) { model.onShow(openId) }

    // The id held in state is passed to reject, so the reason applies to the entry that opened the
    // dialog.
    uiState.showRejectInput?.let { idv ->
        ModalInput(
            title = "核验不通过",
            message = "填写不通过的原因（顾客会看到），如：核验码截图不清晰",
            placeholder = "请填写原因（顾客会看到）",
            onConfirm = { reason -> model.reject(idv, reason) },
            onCancel = { model.closeRejectInput() },
            multiline = true,
            emptyHint = "请填写不通过的原因",
        )
    }

    uiState.previewUrl?.let { url ->
        ImagePreview(imageUrl = url, onDismiss = { model.closePreview() })
    }

    if (uiState.needMakeupConfirm) {
        ModalConfirm(
            title = "尚未指派化妆师",
            message = "该订单含妆造环节但未选择化妆师。核验通过后订单将停留在「待派化妆师」，可稍后在订单详情中指派。确定现在核验通过吗？",
            onConfirm = { model.approveWithoutMakeup() },
            onDismiss = { model.dismissMakeupConfirm() },
            confirmText = "仍要通过",
        )
    }

    PageScaffold(title = "核验提单", showBack = true, onBack = { nav.pop() }, scrollable = false) {
        pageContent(model, uiState)
    }

    if (uiState.panelOpen) {
        VerifyPanel(model)
    }
}
