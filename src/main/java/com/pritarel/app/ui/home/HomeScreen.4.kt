package com.pritarel.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

@Composable
internal fun StatsCard(state: HomeViewModel.UiState, onGoOrders: () -> Unit) {
    // The first padding sits before background and border, so it acts as an outer margin; the
    // second sits after them, so it insets content inside the card.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = rpx(24), end = rpx(24), bottom = rpx(24))
            .background(Pal.white, RoundedCornerShape(rpx(32)))
            .border(rpx(1), Pal.ink06, RoundedCornerShape(rpx(32)))
            .padding(horizontal = rpx(8), vertical = rpx(32)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weights 1, 1 and 1.35 sum to 3.35, so each count gets about 30% of the free width and
        // the spend item about 40%.
        StatItem(state.todayOrders.toString(), "今日订单", Modifier.weight(1f), onGoOrders)
        Box(Modifier.width(rpx(1)).height(rpx(64)).background(Pal.ink08))
        StatItem(state.pendingShoot.toString(), "待拍摄", Modifier.weight(1f), onGoOrders)
        Box(Modifier.width(rpx(1)).height(rpx(64)).background(Pal.ink08))
        // 本月消费：用小一号字 + 更大占比（1.35），不可点击
        StatItem(state.monthSpendText, "本月消费", Modifier.weight(1.35f), valueSize = 38)
    }
}

@Composable
private fun StatItem(value: String, label: String, modifier: Modifier = Modifier, onClick: (() -> Unit)? = null, valueSize: Int = 44) {
    Column(
        modifier = modifier.then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // One unwrapped line keeps all three items the same height; a long value is cut with an
        // ellipsis.
        Text(
            value, fontSize = rpxText(valueSize), fontWeight = FontWeight.Bold,
            color = Pal.ink, maxLines = 1, softWrap = false,
            overflow = TextOverflow.Ellipsis,
        )
        Text(label, fontSize = rpxText(22), color = Pal.ink45, modifier = Modifier.padding(top = rpx(10)))
    }
}
