package com.pritarel.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

// The tappable card that starts a new order, or an order placed on a customer's behalf.
@Composable
internal fun QuickCard(isCs: Boolean, onNewOrder: () -> Unit) {
    // Modifier order matters: the first padding sits outside clip and background, so it acts as a
    // margin; clickable follows clip so the ripple stays inside the rounded corners, and the last
    // padding is inside it, keeping the whole card tappable.
    Row(Modifier.fillMaxWidth().padding(start = 24.rpx, end = 24.rpx, bottom = 24.rpx)
        .clip(RoundedCornerShape(28.rpx)).background(Pal.heroBrush)
        .clickable(onClick = onNewOrder)
        .padding(horizontal = 28.rpx, vertical = 26.rpx),
        verticalAlignment = Alignment.CenterVertically) {
        // Translucent white lets the brush show through the icon tile.
        Box(Modifier.size(72.rpx).background(Color.White.copy(alpha = 0.18f), RoundedCornerShape(22.rpx)), contentAlignment = Alignment.Center) {
            Text("＋", fontSize = 40.rpxText, color = Pal.onBrand)
        }
        // weight(1f) takes the leftover width, pushing the chevron to the trailing edge.
        Column(Modifier.weight(1f).padding(horizontal = 22.rpx)) {
            Text(if (isCs) "代客下单" else "新建约拍", fontSize = 27.rpxText, fontWeight = FontWeight.SemiBold, color = Pal.onBrand)
            Text("快速创建顾客拍摄订单", fontSize = 20.rpxText, color = Pal.onBrand.copy(alpha = 0.75f), modifier = Modifier.padding(top = 4.rpx))
        }
        Text("›", fontSize = 42.rpxText, color = Pal.onBrand)
    }
}
