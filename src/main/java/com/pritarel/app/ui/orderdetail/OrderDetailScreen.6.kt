package com.pritarel.app.ui.orderdetail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pritarel.app.ui.components.ModalConfirm
import com.pritarel.app.ui.components.ModalInput
import com.pritarel.app.ui.components.OutlineButton
import com.pritarel.app.ui.components.PlainButton
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.util.Format

// Bottom action bar for an order, plus the confirm and input dialogs it opens.
// Nothing is shown when the order allows none of the actions.
@Composable
internal fun ActionBar(state: OrderDetailViewModel.UiState, model: OrderDetailViewModel, onCopy: () -> Unit) {
    // Without a loaded order there is nothing to act on, so nothing is drawn.
    val order = state.order ?: return
    val beforeShoot = Format.isBeforeShoot(order.status)
    val canVerify = order.status == "pending_payment"
    val showUnverify = state.canUnverify
    // 拍摄后、完成前（待选片 / 待修图）可申请重拍
    val canReshoot = order.status == "pending_select" || order.status == "pending_retouch"
    // This return comes before the remember calls, so while the bar is hidden no dialog flag is
    // kept. A dialog left open is closed when the bar reappears.
    if (!beforeShoot && !canVerify && !showUnverify && !canReshoot) return

    var showPayConfirm by remember { mutableStateOf(false) }
    var showCancelConfirm by remember { mutableStateOf(false) }
    var showReshootInput by remember { mutableStateOf(false) }

    // Every button has weight 1f, so the visible ones split the width evenly. With three shown,
    // each takes a third.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Pal.white)
            .padding(horizontal = rpx(24), vertical = rpx(16)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (canVerify) {
            // Disabled while paying so a second tap cannot submit another payment.
            PrimaryButton(
                text = if (state.paying) "提交中..." else "确认收款",
                modifier = Modifier.weight(1f).padding(horizontal = rpx(8)),
                enabled = !state.paying,
                onClick = { showPayConfirm = true }
            )
        }
        // Edit and cancel share the before-shoot rule and always appear together.
        if (beforeShoot) {
            OutlineButton(
                text = "修改订单",
                modifier = Modifier.weight(1f).padding(horizontal = rpx(8)),
                onClick = { model.openEdit() }
            )
        }
        if (showUnverify) {
            OutlineButton(
                text = if (state.unverifying) "撤回中..." else "撤回核验",
                modifier = Modifier.weight(1f).padding(horizontal = rpx(8)),
                onClick = { model.openUnverify() }
            )
        }
        if (beforeShoot) {
            PlainButton(
                text = "取消订单",
                modifier = Modifier.weight(1f).padding(horizontal = rpx(8)),
                onClick = { showCancelConfirm = true }
            )
        }
        if (canReshoot) {
            OutlineButton(
                text = if (state.reshooting) "提交中..." else "申请重拍",
                modifier = Modifier.weight(1f).padding(horizontal = rpx(8)),
                onClick = { showReshootInput = true }
            )
        }
    }

    // Each confirm clears its flag before calling the model, so the dialog closes on that tap.
    if (showPayConfirm) {
        ModalConfirm("确认收款", "确认已收到顾客到店付款 ¥${Format.money(order.amount)} 吗？确认后订单将进入下一步。",
            onConfirm = { showPayConfirm = false; model.pay() },
            onDismiss = { showPayConfirm = false },
            confirmText = "确认收款")
    }
    if (showCancelConfirm) {
        ModalConfirm("取消订单", "确定取消该订单吗？",
            onConfirm = { showCancelConfirm = false; model.cancel() },
            onDismiss = { showCancelConfirm = false })
    }
    if (showReshootInput) {
        ModalInput(title = "申请重新拍摄",
            message = "确认申请重新拍摄？提交后将由摄影店审核处理。",
            placeholder = "请填写重拍原因（选填）",
            onConfirm = { reason -> showReshootInput = false; model.requestReshoot(reason) },
            onCancel = { showReshootInput = false },
            false)
    }
}
