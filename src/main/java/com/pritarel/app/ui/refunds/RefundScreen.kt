/*
 * Renders a refund review screen: it collects RefundViewModel state, loads the list once on entry,
 * and draws one RefundCard per row, or a hint when loading or empty. The card buttons call
 * askApprove or askReject. The approve and reject dialogs appear whenever state.approveTarget or
 * state.rejectTarget is non-null, and they finish through confirmApprove, confirmReject or
 * dismissDialogs. DetailRow and rstatusKey only shape how each card looks.
 */
package com.pritarel.app.ui.refunds

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel

import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.ModalConfirm
import com.pritarel.app.ui.components.ModalInput
import com.pritarel.app.ui.components.OutlineButton
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.StatusTag
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily

/**
 * 退款审核页：对用户的退款申请进行同意 / 拒绝。
 * 同意走确认弹窗，拒绝走原因输入弹窗。
 */
@Composable
fun RefundScreen() {
    val vm: RefundViewModel = viewModel()
    // collectAsState recomposes the screen on every new state value, so dialogs and cards follow
    // the view model without manual refresh.
    val state by vm.state.collectAsState()
    val nav = ServiceLocator.navigator

    // 进入页面时拉取退款列表。
    LaunchedEffect(Unit) { vm.load() }

    PageScaffold(title = "退款审核", showBack = true, onBack = { nav.pop() }) {
        when {
            // Loading is checked first, so any existing list is hidden while a load is in
            // progress.
            state.loading -> EmptyHint("加载中...")
            // The failure text shows only when the list is empty; if loadFailed is set but rows
            // remain, the rows are drawn with no failure notice.
            state.list.isEmpty() -> EmptyHint(if (state.loadFailed) "加载失败，请稍后重试" else "暂无退款申请")
            else -> state.list.forEach { card ->
                RefundCard(
                    row = card,
                    acting = state.actingId == card.item.id,
                    onApprove = { vm.askApprove(card) },
                    onReject = { vm.askReject(card) }
                )
            }
        }
    }

    // 同意确认弹窗（文案按是否关联摄影店区分）。
    state.approveTarget?.let {
        // A storeBId of 0L is read as "no linked store", which switches the message from store
        // review to order cancellation.
        val isLinkB = it.item.storeBId != 0L
        ModalConfirm(
            title = "同意退款",
            message = if (isLinkB)
                "同意「${it.item.customerName}」的退款申请后，将提交摄影店做最终审核；实际退款由商家在线下办理。"
            else
                "同意「${it.item.customerName}」的退款申请后，订单将取消。请在线下办理退款，审核通过不代表款项已到账。",
            onConfirm = { vm.confirmApprove() },
            onDismiss = { vm.dismissDialogs() }
        )
    }

    // 拒绝原因输入弹窗。
    state.rejectTarget?.let {
        // The view model only receives the reason through onConfirm; required and emptyHint are
        // passed so the dialog can refuse a blank reason.
        ModalInput(
            title = "拒绝退款",
            message = "确定拒绝「${it.item.customerName}」的退款申请吗？",
            placeholder = "请填写拒绝原因（必填）",
            onConfirm = { reason -> vm.confirmReject(reason) },
            onCancel = { vm.dismissDialogs() },
            required = true,
            emptyHint = "请填写拒绝原因"
        )
    }
}

@Composable
private fun RefundCard(
    row: RefundViewModel.Row,
    acting: Boolean,
    onApprove: () -> Unit,
    onReject: () -> Unit
) {
    val r = row.item
    CardBox(modifier = Modifier.padding(horizontal = rpx(24), vertical = rpx(20))) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The store name is clipped to one line and takes the leftover width through weight,
            // which keeps the status tag beside it visible.
            Text(
                text = r.storeBName,
                color = Pal.ink,
                fontSize = rpxText(30),
                fontWeight = FontWeight.SemiBold,
                fontFamily = serifFamily,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            Spacer(modifier = Modifier.width(rpx(16)))
            // The tag style comes from the raw status through rstatusKey (for example,
            // "a_approved" maps to "pending_shoot"), while the shown text is the row's prepared
            // statusText.
            StatusTag(status = rstatusKey(r.status), text = row.statusText)
        }
        Spacer(modifier = Modifier.height(rpx(12)))
        DetailRow("订单号", r.orderNo)
        // trim drops the stray space when the phone or name is empty, so a name "Li" with an empty
        // phone shows "Li".
        DetailRow("顾客", "${r.customerName} ${r.customerPhone}".trim())
        DetailRow("套餐", r.packageName)
        DetailRow("拍摄时间", row.shootTimeText)
        DetailRow("金额", row.amountText)
        // 退款原因单独用 amber 色显示。
        Text(
            text = "退款原因：${r.reason.ifBlank { "（未填写）" }}",
            color = Pal.amber,
            fontSize = rpxText(24),
            modifier = Modifier.padding(top = rpx(12)),
            lineHeight = rpxText(36)
        )
        // 审核已通过时提示需在线下办理退款。
        if (r.status == "approved") {
            Text(
                text = "审核已通过，请在线下办理退款；此状态不代表款项已到账。",
                color = Pal.ink65,
                fontSize = rpxText(24),
                modifier = Modifier.padding(top = rpx(12))
            )
        }
        // 待审核（拒绝+同意），或未关联摄影店且已初审通过（仅同意）时显示操作按钮。
        if (r.status == "pending" || (r.storeBId == 0L && r.status == "a_approved")) {
            // This block is reached for "pending" rows, and for "a_approved" rows only when no
            // store is linked.
            Spacer(modifier = Modifier.height(rpx(18)))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(rpx(16)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Reject is offered only for "pending"; in the "a_approved" case the approve
                // button is the sole weighted child and fills the row.
                if (r.status == "pending") {
                    // 操作进行中时置灰并忽略点击。
                    val rejectMod = Modifier.weight(1f)
                        .let { if (acting) it.background(Pal.ink02) else it }
                    // The reject button is not disabled through a parameter; it is greyed by a
                    // background, and the acting check inside onClick drops the tap.
                    OutlineButton(text = "拒绝", onClick = { if (!acting) onReject() }, modifier = rejectMod)
                }
                // Approve is blocked by enabled = !acting, so only the card whose id equals
                // actingId is locked.
                PrimaryButton(
                    text = "同意退款",
                    onClick = onApprove,
                    modifier = Modifier.weight(1f),
                    enabled = !acting
                )
            }
        }
    }
}

/** 详情行：标签 + 内容（浅灰小字，长内容自动换行）。 */
@Composable
private fun DetailRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = rpx(12)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The label keeps its natural width, and the value next to it takes the rest.
        Text(
            text = "$label：",
            color = Pal.ink65,
            fontSize = rpxText(24),
            lineHeight = rpxText(36)
        )
        // With weight(1f), a long value wraps inside the remaining width instead of pushing past
        // the row.
        Text(
            text = value,
            color = Pal.ink65,
            fontSize = rpxText(24),
            lineHeight = rpxText(36),
            modifier = Modifier.weight(1f)
        )
    }
}

/** 退款状态 → StatusTag 的键，未知状态归为 cancelled。 */
private fun rstatusKey(status: String): String = when (status) {
    "pending" -> "pending_dispatch"
    "a_approved" -> "pending_shoot"
    "approved" -> "completed"
    else -> "cancelled"
}
