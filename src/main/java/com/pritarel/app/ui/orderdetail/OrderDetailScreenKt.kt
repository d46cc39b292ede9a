package com.pritarel.app.ui.orderdetail

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.pritarel.app.data.model.StoreAPhotographer
import com.pritarel.app.ui.nav.AppNavigator
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

@Composable
internal fun makeupPartnerSection(model: OrderDetailViewModel, state: State<OrderDetailViewModel.UiState>) {
    // 可滚动 + 限高
    Column(
        Modifier.fillMaxWidth().heightIn(max = rpx(600)).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // Loading is tested before emptiness, so an empty list during a fetch shows the loading
        // text rather than the "no partners" hint.
        when {
            currentUiState(state).makeupPartnersLoading -> Text("加载中...", color = Pal.ink45, fontSize = rpxText(26))
            currentUiState(state).makeupPartners.isEmpty() ->
                Text("暂无合作化妆师，请先在「合作管理 → 化妆师」中添加",
                    color = Pal.ink45, fontSize = rpxText(26), lineHeight = rpxText(39f))
            else -> currentUiState(state).makeupPartners.forEach { mp ->
                val isCurrent = (currentUiState(state).order?.makeupArtistId ?: 0L) == mp.id
                // A blank name falls back to the phone number, so the row is never left without a
                // label.
                val name = mp.name.ifBlank { mp.phone }
                val tag = mp.roleText
                val busy = if (mp.idle) "空闲" else "今日 ${mp.todayCount} 单"
                val cur = if (isCurrent) " · 当前" else ""
                // For example, a partner with 3 orders today who is already assigned reads
                // "name（tag · 今日 3 单） · 当前" and is drawn in the brand colour.
                Text(
                    "$name（$tag · $busy）$cur",
                    modifier = Modifier.fillMaxWidth()
                        .clickable { assignMakeup(model, mp) }
                        .padding(vertical = rpx(22)),
                    color = if (isCurrent) Pal.brand else Pal.ink65,
                    fontSize = rpxText(28),
                    fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Normal
                )
            }
        }
        // 已指派化妆师时，提供「取消指派」
        if ((currentUiState(state).order?.makeupArtistId ?: 0L) > 0L) {
            Spacer(Modifier.height(rpx(12)))
            // Shown only when makeupArtistId is above 0. A missing order or a null id counts as 0,
            // so the row stays hidden.
            Text(
                "取消指派", modifier = Modifier.fillMaxWidth()
                    .clickable { unassignMakeup(model) }
                    .padding(vertical = rpx(22)),
                color = Pal.danger, fontSize = rpxText(28)
            )
        }
    }
}

private fun assignMakeup(model: OrderDetailViewModel, mp: StoreAPhotographer) {
    model.dispatchMakeup(mp.id)
}

private fun unassignMakeup(model: OrderDetailViewModel) {
    // A null id goes through the same dispatch call as an assignment and clears the current makeup
    // artist.
    model.dispatchMakeup(null)
}

@Composable
internal fun closeMakeupPickerButton(model: OrderDetailViewModel) {
    Text("关闭", modifier = Modifier.clickable { onCloseMakeupPicker(model) }
        .padding(horizontal = rpx(20)), color = Pal.ink45, fontSize = rpxText(28))
}

private fun onCloseMakeupPicker(model: OrderDetailViewModel) {
    model.closeMakeupPicker()
}

// ── Helpers ──

internal fun popBack(navigator: AppNavigator) {
    navigator.pop()
}

@Composable
internal fun actionBarSection(
    model: OrderDetailViewModel,
    state: State<OrderDetailViewModel.UiState>,
    context: Context
) {
    ActionBar(currentUiState(state), model) { copyCurrentOrder(state, context) }
}

private fun copyCurrentOrder(state: State<OrderDetailViewModel.UiState>, context: Context) {
    // When no order is loaded, the copy action does nothing.
    currentUiState(state).order?.let { copyOrder(context, it) }
}
