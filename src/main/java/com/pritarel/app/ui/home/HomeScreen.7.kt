package com.pritarel.app.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

// Header row of the home orders section: the title, the order count
// and the link to all orders.

@Composable
internal fun HomeOrdersHeader(count: Int, onGoOrders: () -> Unit) {
    // SpaceBetween with two children pins the title group to the start edge and the link to the
    // end edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = rpx(28),
                top = rpx(20),
                end = rpx(28),
                bottom = rpx(22),
            ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Title and count share one inner row so they stay together on the left.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "今日订单",
                color = Pal.ink,
                fontSize = rpxText(32),
                fontWeight = FontWeight.Bold,
            )
            // The count is shown exactly as passed, so zero still renders.
            Text(
                text = "共 $count 单",
                modifier = Modifier.padding(start = rpx(14)),
                color = Pal.ink40,
                fontSize = rpxText(21),
            )
        }
        // Clickable comes before padding, so the 8 rpx vertical padding falls inside the tap area
        // and enlarges the target without shifting the text.
        Text(
            text = "全部订单 ›",
            modifier = Modifier
                .clickable { onGoOrders() }
                .padding(vertical = rpx(8)),
            color = Pal.ink40,
            fontSize = rpxText(21),
        )
    }
}
