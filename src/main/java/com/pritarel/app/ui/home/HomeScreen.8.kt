package com.pritarel.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.StatusTag
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.Format

@Composable
internal fun OrderCard(o: OrderItem, onClick: () -> Unit) {
    // Padding comes before clip, so the gap lies outside the card. Clip comes before background
    // and clickable, so both the fill and the ripple get rounded corners.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = rpx(24), end = rpx(24), bottom = rpx(24))
            .clip(RoundedCornerShape(rpx(32)))
            .background(Pal.white)
            .clickable { onClick() },
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = rpx(28), vertical = rpx(28)),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the name only the space left beside the status tag, so a long
                // name ellipsizes instead of pushing the tag out.
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier
                            .size(rpx(50))
                            .background(Pal.brand08, RoundedCornerShape(rpx(16))),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "\u5e97",
                            color = Pal.brand,
                            fontSize = rpxText(21),
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    Text(
                        o.storeBName,
                        color = Pal.ink,
                        fontSize = rpxText(29),
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(start = rpx(14)),
                    )
                }
                Spacer(Modifier.width(rpx(16)))
                StatusTag(o.status, text = Format.statusTextWithDispatch(o))
            }

            Text(
                o.packageName,
                color = Pal.ink,
                fontSize = rpxText(25),
                fontWeight = FontWeight.Medium,
                lineHeight = rpxText(38),
                modifier = Modifier.padding(top = rpx(22), bottom = rpx(20)),
            )

            OrderRow("\u62cd\u6444\u65f6\u95f4", Format.shootTimeText(o.shootTime))
            // trim removes the joining space when either part is empty. With both empty the row
            // shows an empty value.
            OrderRow("\u987e\u5ba2", "${o.customerName} ${o.customerPhone}".trim())
        }

        // 底部分割金额区
        Box(Modifier.fillMaxWidth().height(rpx(1)).background(Pal.ink08))
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = rpx(28), vertical = rpx(20)),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets a long order number ellipsize while the amount keeps its full width.
            Text(
                o.orderNo,
                color = Pal.ink30,
                fontSize = rpxText(18),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Text(
                Format.formatMoney(o.amount),
                color = Pal.ink,
                fontSize = rpxText(32),
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = rpx(20)),
            )
        }
        Box(Modifier.fillMaxWidth().height(rpx(1)).background(Pal.ink08))

        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = rpx(20)),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "\u67e5\u770b\u8ba2\u5355\u8be6\u60c5 ›",
                color = Pal.brand,
                fontSize = rpxText(22),
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
