package com.pritarel.app.ui.orderdetail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.ModalInput
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

/** 订单详情页：详情卡片、底部操作栏，及派单 / 化妆师 / 修改 / 撤回核验弹窗。每个页面实例一个 view model。 */
@Composable
fun OrderDetailScreen(entryUid: Long, orderId: Long) {
    val vm: OrderDetailViewModel = viewModel(key = "order-detail-$entryUid")
    val state = vm.state.collectAsState()
    val navigator = ServiceLocator.navigator
    val context = LocalContext.current
    LaunchedEffect(orderId) { vm.bind(orderId); vm.loadDetail() }

    PageScaffold(
        title = "订单详情",
        showBack = true,
        onBack = { popBack(navigator) },
        customFooter = { actionBarSection(vm, state, context) },
    ) { pageContent(context, state, vm) }

    if (state.value.showDispatchPicker) AlertDialog(
        onDismissRequest = { vm.closeDispatchPicker() },
        title = ComposableSingletonsOrderDetailScreenKt.`lambda-495130164`,
        text = { PartnerPickerContent(state, vm) },
        confirmButton = ComposableSingletonsOrderDetailScreenKt.`lambda-918063048`,
        dismissButton = { CancelButton(vm) },
    )
    if (state.value.showMakeupPicker) AlertDialog(
        onDismissRequest = vm.closeMakeupPickerAction(),
        title = { MakeupArtistTitle(state) },
        text = { makeupPartnerSection(vm, state) },
        confirmButton = ComposableSingletonsOrderDetailScreenKt.`lambda-1350663153`,
        dismissButton = { closeMakeupPickerButton(vm) },
    )
    if (state.value.editing) EditSheet(vm, state.value)
    if (state.value.showUnverify) ModalInput(
        title = "撤回核验",
        message = "撤回后订单回到待核验，需重新核验。",
        placeholder = "请填写撤回原因",
        onConfirm = { r -> confirmUnverify(vm, state.value.order, navigator, r) },
        onCancel = { onCloseUnverify(vm) },
        emptyHint = "请填写撤回原因",
    )
}

// Scrollable list of resident photographers; tapping one dispatches the order to them.
@Composable
private fun PartnerPickerContent(state: State<OrderDetailViewModel.UiState>, vm: OrderDetailViewModel) {
    // Height is capped so a long photographer list scrolls inside the picker instead of growing
    // it.
    Column(
        modifier            = Modifier.fillMaxWidth()
            .heightIn(max = rpx(600))
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Loading is checked before emptiness, so an empty list that is still loading shows the
        // loading text rather than the hint to add resident photographers.
        when {
            state.value.partnersLoading -> Text(
                text     = "加载中...",
                fontSize = rpxText(26),
                color    = Pal.ink45,
            )
            state.value.partners.isEmpty() -> Text(
                text    = "暂无驻店摄影师，请先在「合作管理 → 摄影师」中添加并设为驻店",
                fontSize = rpxText(26),
                color   = Pal.ink45,
                lineHeight = rpxText(39f),
            )
            else -> state.value.partners.forEach { pg ->
                val displayName = pg.name.ifBlank { pg.phone }
                // A blank name falls back to the phone number. A tap dispatches by id, not by the
                // shown name.
                Text(
                    text     = "$displayName（驻店 · 接单 ${pg.orderCount}）",
                    fontSize = rpxText(28),
                    color    = Pal.ink,
                    modifier = Modifier.fillMaxWidth()
                        .clickable { vm.dispatch(pg.id) }
                        .padding(vertical = rpx(22)),
                )
            }
        }
    }
}

@Composable
private fun CancelButton(vm: OrderDetailViewModel) {
    // Cancel only closes the dispatch picker and leaves the order unchanged.
    Text(
        text     = "取消",
        fontSize = rpxText(28),
        color    = Pal.ink45,
        modifier = Modifier
            .clickable { vm.closeDispatchPicker() }
            .padding(horizontal = rpx(20)),
    )
}

@Composable
private fun OrderDetailViewModel.closeMakeupPickerAction(): () -> Unit = { closeMakeupPicker() }

@Composable
private fun MakeupArtistTitle(state: State<OrderDetailViewModel.UiState>) {
    // A missing order or a non-positive makeup artist id both count as unassigned, so the title
    // reads "assign" instead of "change".
    val hasMakeup = (state.value.order?.makeupArtistId ?: 0L) > 0L
    Text(
        text       = if (hasMakeup) "更换化妆师" else "指派化妆师",
        fontSize   = rpxText(32),
        fontWeight = FontWeight.SemiBold,
        color      = Pal.ink,
    )
}
