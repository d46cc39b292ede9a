/*
 * Renders a review page for staff applications, where pending ones can be approved or rejected
 * after a confirmation dialog. StaffManageScreen collects the view model's state, starts one load,
 * and keeps two nullable selections that decide which confirmation dialog is shown. StaffCard
 * draws one application, and SmallActionButton is the bordered tappable chip used for both
 * actions. A button tap only records the target item. The view model's approve or reject call runs
 * only from the dialog's confirm, after the selection is cleared so the dialog closes.
 */
package com.pritarel.app.ui.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.StaffItem
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.ModalConfirm
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.StatusTag
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily

/** 客服管理页：客服申请列表 + 通过/拒绝动作 */
@Composable
fun StaffManageScreen() {
    val vm: StaffManageViewModel = viewModel()
    val state by vm.state.collectAsState()
    val navigator = ServiceLocator.navigator

    // The Unit key runs the load once when the screen enters composition, not again on each
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }

    // A non-null value means that item's confirmation dialog is showing, and setting it back to
    // null hides the dialog.
    var pendingApprove by remember { mutableStateOf<StaffItem?>(null) }
    var pendingReject by remember { mutableStateOf<StaffItem?>(null) }
    // The dialog names the applicant by phone when the name is blank, so a name of "  " shows the
    // phone number instead.
    pendingApprove?.let { target ->
        ModalConfirm(
            title = "通过申请",
            message = "通过「${target.name.ifBlank { target.phone }}」的客服申请？通过后其可登录并代客下单。",
            confirmText = "通过",
            onConfirm = { pendingApprove = null; vm.approve(target.id) },
            onDismiss = { pendingApprove = null }
        )
    }
    // Same flow as approval, but the dialog uses the danger style for the confirm action.
    pendingReject?.let { target ->
        ModalConfirm(
            title = "拒绝申请",
            message = "拒绝「${target.name.ifBlank { target.phone }}」的客服申请？",
            dangerConfirm = true,
            confirmText = "拒绝",
            onConfirm = { pendingReject = null; vm.reject(target.id) },
            onDismiss = { pendingReject = null }
        )
    }

    // The back action pops the shared navigator rather than going through the view model.
    PageScaffold("客服管理", true, { navigator.pop() }) {
        Text(
            "客服在注册时选择「客服」身份提交申请，通过后可使用「下单」功能。",
            color = Pal.ink45, fontSize = rpxText(22),
            modifier = Modifier.padding(horizontal = rpx(24), vertical = rpx(24))
        )
        // Loading is checked first, so no list shows while it is true. An empty list then shows
        // either a failure or a no-data hint. If the list is non-empty after a failed load, the
        // cards still render. The return leaves the PageScaffold content lambda so nothing below
        // is drawn.
        when {
            state.loading -> { EmptyHint("加载中..."); return@PageScaffold }
            state.list.isEmpty() -> { EmptyHint(if (state.loadFailed) "加载失败，请稍后重试" else "暂无客服申请"); return@PageScaffold }
        }
        // acting is true only for the card whose id equals state.actingId, so only that card's
        // buttons are disabled while the other cards stay tappable.
        state.list.forEach { item ->
            StaffCard(item = item, statusText = vm.statusText(item.status),
                acting = state.actingId == item.id,
                onApprove = { pendingApprove = item }, onReject = { pendingReject = item })
        }
    }
}

/**
 * Draws one application row with its name, status tag, phone and time on the left and optional
 * action buttons on the right.
 */
@Composable
private fun StaffCard(
    item: StaffItem, statusText: String, acting: Boolean,
    onApprove: () -> Unit, onReject: () -> Unit
) {
    CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(12))) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = rpx(20)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f, fill = false) lets a long name shrink and ellipsize so the status
                    // tag stays visible, while a short name takes only its own width.
                    Text(
                        item.name.ifBlank { "未填写姓名" }, color = Pal.ink,
                        fontSize = rpxText(30), fontWeight = FontWeight.Medium,
                        fontFamily = serifFamily, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false)
                    )
                    Spacer(Modifier.width(rpx(12)))
                    StatusTag(status = item.status, text = statusText)
                }
                Spacer(Modifier.height(rpx(8)))
                Text(item.phone, color = Pal.ink55, fontSize = rpxText(24))
                Spacer(Modifier.height(rpx(6)))
                // createdAt is printed exactly as stored, with no formatting.
                Text("申请时间：${item.createdAt}", color = Pal.ink30, fontSize = rpxText(22))
            }
            // Buttons appear only when the status is exactly "pending", so every other status
            // shows the card without actions.
            if (item.status == "pending") {
                Row(horizontalArrangement = Arrangement.spacedBy(rpx(12)),
                    verticalAlignment = Alignment.CenterVertically) {
                    SmallActionButton("通过", enabled = !acting, fg = Pal.ink,
                        border = Pal.ink30, onClick = onApprove)
                    SmallActionButton("拒绝", enabled = !acting, fg = Pal.danger,
                        border = Pal.danger, onClick = onReject)
                }
            }
        }
    }
}

@Composable
private fun SmallActionButton(
    text: String, enabled: Boolean, fg: Color, border: Color, onClick: () -> Unit
) {
    // Clipping comes before the background so the fill follows the rounded corners. When disabled,
    // clickable ignores taps, the border fades from 0.6 to 0.25 alpha and the text fades to 0.4
    // alpha.
    Box(
        modifier = Modifier.clip(RoundedCornerShape(rpx(12))).background(Pal.white)
            .border(rpx(2), border.copy(alpha = if (enabled) 0.6f else 0.25f),
                RoundedCornerShape(rpx(12)))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = rpx(22), vertical = rpx(12)),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = if (enabled) fg else fg.copy(alpha = 0.4f), fontSize = rpxText(24))
    }
}
