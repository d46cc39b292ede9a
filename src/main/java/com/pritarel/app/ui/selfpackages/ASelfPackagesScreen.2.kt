package com.pritarel.app.ui.selfpackages

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import com.pritarel.app.data.model.SelfPackageItem
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.CropRequest
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.theme.rpx

@Composable
fun selfPackagesContent(
    state: State<ASelfPackagesViewModel.UiState>,
    model: ASelfPackagesViewModel,
    pageScaffold: androidx.compose.foundation.layout.ColumnScope,
) {
    val ui = state.value
    // While loading, nothing else is drawn: no add button, no list and no bottom spacer.
    if (ui.loading) {
        EmptyHint("加载中...")
        return
    }

    // 操作端新建套餐（客服端不可）。
    if (!ui.isCs) {
        Box(modifier = Modifier.padding(horizontal = rpx(24), vertical = rpx(12))) {
            PrimaryButton(text = "＋ 新建套餐", onClick = { model.openAdd() })
        }
    }

    // An empty list returns only after the add button is drawn, so operators can still create the
    // first package; the trailing spacer is then skipped.
    if (ui.list.isEmpty()) {
        Column(modifier = Modifier.fillMaxWidth()) { EmptyHint("还没有自营套餐") }
        return
    }

    // Each callback captures its own item, so edit, toggle and delete act on the row that was
    // tapped.
    ui.list.forEach { item ->
        SelfPackageRow(
            row = item,
            isCs = ui.isCs,
            onEdit = { model.openEdit(item) },
            onToggle = { model.toggle(item) },
            onDelete = { model.askDelete(item) },
        )
    }
    Spacer(modifier = Modifier.height(rpx(40)))
}

// A new crop request is ignored while a save is in progress.
internal fun handleCropPicked(
    state: State<ASelfPackagesViewModel.UiState>,
    cropRequest: MutableState<CropRequest?>,
    request: CropRequest,
) {
    if (!state.value.saving) {
        cropRequest.value = request
    }
}

internal fun handleCropCanceled(cropRequest: MutableState<CropRequest?>) {
    cropRequest.value = null
}

@Composable
private fun SelfPackageRow(
    row: SelfPackageItem,
    isCs: Boolean,
    onEdit: () -> Unit,
    onToggle: () -> Unit,
    onDelete: () -> Unit,
) {
    CardBox(modifier = Modifier.padding(horizontal = rpx(24), vertical = rpx(20))) {
        // The CardBox receiver is passed on so the row content can use its scope.
        SelfPackageRowContent(row, isCs, onEdit, onToggle, onDelete)
    }
}
