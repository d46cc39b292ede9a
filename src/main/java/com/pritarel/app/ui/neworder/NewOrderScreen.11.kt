package com.pritarel.app.ui.neworder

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

@Composable
internal fun LocRow(label: String, address: String, checked: Boolean, showAddr: Boolean, onClick: () -> Unit) {
    // Clip comes before background so the fill follows the rounded corners. Clickable comes before
    // padding so the padded area is also tappable.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(rpx(16)))
            .background(if (checked) Pal.ink08 else Pal.white)
            .border(rpx(2), if (checked) Pal.brand else Pal.ink14, RoundedCornerShape(rpx(16)))
            .clickable { onClick() }.padding(rpx(20)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The box is filled with the brand colour and shows a tick only while checked.
        Box(
            Modifier.size(rpx(40)).clip(RoundedCornerShape(rpx(8)))
                .background(if (checked) Pal.brand else Pal.white)
                .border(rpx(2), Pal.ink14, RoundedCornerShape(rpx(8))),
            contentAlignment = Alignment.Center,
        ) { if (checked) Text("✓", color = Pal.onBrand, fontSize = rpxText(22)) }
        Spacer(Modifier.width(rpx(16)))
        // The weight makes the column take only the width left after the box and spacer, so a long
        // address is ellipsised instead of overflowing the row.
        Column(Modifier.weight(1f)) {
            Text(label, color = Pal.ink, fontSize = rpxText(28))
            // When showAddr is false, the address and its spacer are both left out.
            if (showAddr) {
                Spacer(Modifier.height(rpx(4)))
                Text(address, color = Pal.ink45, fontSize = rpxText(22), maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
