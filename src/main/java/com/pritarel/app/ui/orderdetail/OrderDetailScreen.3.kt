package com.pritarel.app.ui.orderdetail

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.InfoRow
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.components.PlainButton
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.util.Format

@Composable
internal fun ColumnScope.AmountSection(item: OrderItem) {
    InnerTitle("金额信息")
    InfoRow("订单金额", Format.formatMoney(item.amount), valueColor = Pal.Ink)
    InfoRow("支付方式", Format.payMethodText(item.payMethod))
    // Unpaid orders with an empty paidAt omit this row.
    if (item.paidAt.isNotEmpty()) InfoRow("支付时间", item.paidAt)
    InfoRow("下单时间", item.createdAt)
}

@Composable
internal fun ColumnScope.ContractSection(
    item: OrderItem,
    state: State<OrderDetailViewModel.UiState>,
    model: OrderDetailViewModel,
    canDispatch: Boolean,
    canComplete: Boolean,
) {
    InnerTitle("本店履约")
    if (canDispatch) {
        // pending_dispatch 时派单，其余状态为改派
        val dispatchText = if (item.status == "pending_dispatch") "派单给驻店摄影师" else "改派摄影师"
        PrimaryButton(
            text = dispatchText,
            enabled = !uiState(state).dispatching,
            onClick = { model.openDispatchPicker() },
        )
    }
    if (canComplete) {
        // The gap is added only when the dispatch button sits above, so a lone complete button has
        // no leading space.
        if (canDispatch) Spacer(Modifier.height(rpx(16)))
        PlainButton(
            text = if (uiState(state).completing) "提交中..." else "完成服务（进入待评价）",
            onClick = { model.completeService() },
        )
    }
}

@Composable
internal fun ColumnScope.PhotographerSection(item: OrderItem, state: State<OrderDetailViewModel.UiState>) {
    InnerTitle("摄影师")
    val ph = uiState(state).photographer
    // A photographer with an empty name is treated like missing details.
    if (ph != null && ph.name.isNotEmpty()) {
        InfoRow("姓名", ph.name)
        InfoRow("擅长风格", ph.styles.ifBlank { "-" })
    } else {
        // 没拉到详情时：按 photographerId 占位提示
        InfoRow("状态", if ((item.photographerId ?: 0L) > 0) "已指派（对方尚未完善资料）" else "暂未指派摄影师")
    }
}

@Composable
internal fun ColumnScope.MakeupSection(model: OrderDetailViewModel, state: State<OrderDetailViewModel.UiState>, item: OrderItem, makeupId: Long) {
    InnerTitle("化妆师")
    if (makeupId > 0) {
        // 从 makeupPartners 里取名，取不到时显示编号
        val name = uiState(state).makeupPartners.firstOrNull { it.id == makeupId }?.name
            ?.takeIf { it.isNotBlank() } ?: "化妆师 #$makeupId"
        InfoRow("已指派", name)
        // Omitted when no settlement price is set.
        if (item.makeupSettlePrice != null) InfoRow("结算价", "¥${item.makeupSettlePrice}")
        if (item.makeupStartedAt.isNotEmpty()) {
            // Order matters: a confirmed signature wins even if makeupDoneAt is empty, and the
            // status row appears only once makeup has started.
            val status = when {
                item.makeupConfirmed > 0 -> "妆造完成（顾客已签字）"
                item.makeupDoneAt.isNotEmpty() -> "已完成，待顾客签字"
                else -> "化妆中"
            }
            InfoRow("妆造状态", status)
        }
    } else {
        InfoRow("状态", "未指派化妆师")
    }
    // 满足条件即可指派或更换化妆师
    if (uiState(state).canDispatchMakeup) {
        Spacer(Modifier.height(rpx(16)))
        PrimaryButton(
            text = if (uiState(state).dispatchingMakeup) "提交中..." else if (makeupId > 0) "更换化妆师" else "指派化妆师",
            enabled = !uiState(state).dispatchingMakeup,
            onClick = { model.openMakeupPicker() },
        )
    }
}
