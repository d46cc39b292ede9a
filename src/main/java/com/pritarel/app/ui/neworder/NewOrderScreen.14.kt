package com.pritarel.app.ui.neworder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pritarel.app.ui.components.OutlineButton
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

// This excerpt holds the payment option row, the footer bar with the step buttons,
// and the payment confirmation dialog of the new order screen. It uses these members,
// which are declared elsewhere in the same file:
// private fun RadioItem(label: String, checked: Boolean, onClick: () -> Unit)
// fun payModalConfirmButton(paying: Boolean, onConfirm: () -> Unit)
// fun payModalDismissButton(onCancel: () -> Unit)
@Composable
internal fun PayOption(label: String, checked: Boolean, onClick: () -> Unit) {
    // The whole row is clickable, not just the radio. onClick is also passed to RadioItem, so a
    // tap on either one selects this option.
    Row(
        Modifier.fillMaxWidth().clickable { onClick() },
        verticalAlignment = Alignment.CenterVertically,
    ) { RadioItem(label, checked, onClick) }
}

/** 底部操作条：上一步 | 下一步 / 提交下单 */
@Composable
internal fun FooterBar(step: Int, submitting: Boolean, onPrev: () -> Unit, onAction: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(Pal.white)
            .padding(horizontal = rpx(24), vertical = rpx(16)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 第 1 步之后才显示「上一步」
        if (step > 1) {
            // Both buttons have weight 1f, so they split the width. The end padding leaves a gap
            // between them. From step 2 on, this button appears; before that, the primary button
            // fills the whole bar.
            OutlineButton(
                text = "上一步",
                modifier = Modifier.weight(1f).padding(end = rpx(12)),
                onClick = onPrev,
            )
        }
        // Steps 1 to 3 show "下一步" and step 4 shows the submit label. The button is disabled on
        // every step while submitting, so a second tap cannot fire onAction again.
        PrimaryButton(
            text = if (step < 4) "下一步" else if (submitting) "提交中..." else "提交下单",
            modifier = Modifier.weight(1f),
            enabled = !submitting,
            onClick = onAction,
        )
    }
}

/**
 * 线下收款体验弹窗。
 *
 * @param amountText 待付金额文本
 * @param orderCount 创建出的订单总数（>1 时显示「共 X 单」补充段）
 * @param paying     是否正在确认收款
 */
@Composable
internal fun PayModal(
    amountText: String,
    orderCount: Int,
    paying: Boolean,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    // A back press or an outside tap calls onCancel, the same handler as the dismiss button.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = payModalConfirmButton@{
            payModalConfirmButton(paying, onConfirm)
        },
        dismissButton = payModalDismissButton@{
            payModalDismissButton(onCancel)
        },
        title = { Text("当前暂未开通线上支付") },
        text = {
            Column {
                // 金额：48rpx、半粗、琥珀色
                Text(
                    amountText,
                    fontSize = rpxText(48),
                    fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                    color = Pal.amber,
                )
                androidx.compose.foundation.layout.Spacer(Modifier.height(rpx(16)))
                Text("线上支付暂未开通，顾客到店付款后在此确认收款", fontSize = rpxText(24), color = Pal.ink55)
                // 多笔提示
                if (orderCount > 1) {
                    androidx.compose.foundation.layout.Spacer(Modifier.height(rpx(12)))
                    // This note shows only when more than one order was created.
                    Text(
                        "共 $orderCount 单，本次只确认第 1 单收款，其余仍为待收款",
                        fontSize = rpxText(24),
                        color = Pal.ink45,
                    )
                }
            }
        },
        shape = RoundedCornerShape(rpx(24)),
        containerColor = Pal.white,
    )
}
