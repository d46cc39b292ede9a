package com.pritarel.app.ui.neworder

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.ModalConfirm
import com.pritarel.app.ui.components.PageScaffold

/**
 * 新建约拍（4 步：选店/摄影师 → 选套餐 → 填信息 → 确认支付）。
 *
 *   - 进入页面时调用 onShow。
 *   - 0 合作摄影师 → 弹「暂无可下单的摄影店」提示（非店员角色跳转摄影店合作页）。
 *   - 支付确认弹窗。
 */
@Composable
fun NewOrderScreen(
    entryUid: Long,
    onGoDetail: (Long) -> Unit,        // 跳订单详情
    onGoCooperation: () -> Unit,       // 无合作 → 跳合作页
) {
    val key = "new-order-$entryUid"
    // Keyed by entryUid, so each entry uid gets its own ViewModel and state, and the same uid
    // reuses it across recompositions.
    val model: NewOrderViewModel = viewModel(key = key)
    val state by model.state.collectAsState()
    val nav = ServiceLocator.navigator

    // The Unit key runs onShow once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.onShow() }

    // 0 合作摄影师弹窗（按角色分两套文案）
    if (state.noCoopPrompted) {
        val msg = if (state.isCs) "当前店铺还没有合作的摄影店，请联系店主添加合作摄影店后再下单"
        else "您还没有合作的摄影店，请先添加摄影店后再下单"
        val confirmText = if (state.isCs) "我知道了" else "去添加"
        // When isCs is true, confirm only dismisses; otherwise it also opens the cooperation page.
        ModalConfirm(
            title = "暂无可下单的摄影店",
            message = msg,
            onConfirm = {
                model.dismissNoCoopPrompt()
                if (!state.isCs) onGoCooperation()
            },
            onDismiss = { model.dismissNoCoopPrompt() },
            confirmText = confirmText, cancelText = "取消",
        )
    }
    // 支付确认弹窗
    if (state.showPayModal) {
        // With no package selected, the price shows as an empty string.
        PayModal(
            amountText = state.selectedPackage?.priceText ?: "",
            orderCount = state.payOrderCount,
            paying = state.paying,
            onCancel = { model.cancelPayModal(onGoDetail) },
            onConfirm = { model.confirmPay(onGoDetail) },
        )
    }

    PageScaffold(
        title = "新建约拍",
        showBack = true,
        onBack = { nav.pop() },
        customFooter = {
            FooterBar(
                step = state.step,
                submitting = state.submitting,
                onPrev = { model.prev() },
                onAction = { model.footerAction(onGoDetail) },
            )
        },
    ) {
        Stepper(state.step)
        // A step outside 1..4 shows only the stepper, with an empty body.
        when (state.step) {
            1 -> StepStore(state, model)
            2 -> StepPackage(state, model)
            3 -> StepInfo(state, model)
            4 -> StepPay(state, model)
        }
    }
}
