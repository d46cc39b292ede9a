package com.pritarel.app.ui.neworder

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.pritarel.app.data.model.PackageDto
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily

// Lays out one package card: a cover image, the package name, prices, duration,
// settlement and sales text, and a selection badge.
@Composable
internal fun ColumnScope.PackageCardContent(
    selected: Boolean,
    dto: PackageDto,
    onClick: () -> Unit,
) = Row(
    modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
        .padding(vertical = rpx(20)),
    verticalAlignment = Alignment.Top,
) {
    RemoteImage(
        url = dto.cover,
        size = rpx(160),
        shape = RoundedCornerShape(rpx(16)),
    )
    Spacer(Modifier.width(rpx(20)))
    // Weight 1f takes the width left over so the badge stays at the right edge.
    Column(modifier = Modifier.weight(1f)) {
        Text(dto.name, color = Pal.ink, fontSize = rpxText(30),
            fontWeight = FontWeight.Medium, fontFamily = serifFamily)
        Spacer(Modifier.height(rpx(10)))
        Row(verticalAlignment = Alignment.Bottom) {
            // 有起价标记时补 "起"
            val priceText = if (dto.priceFromMin) dto.priceText + " 起" else dto.priceText
            Text(priceText, color = Pal.amber, fontSize = rpxText(32),
                fontWeight = FontWeight.SemiBold)
            // A blank durationText, including one of only spaces, falls back to duration; the
            // spacer and text are skipped only when the chosen value is empty.
            val dur = dto.durationText.ifBlank { dto.duration }
            if (dur.isNotEmpty()) {
                Spacer(Modifier.width(rpx(16)))
                Text(dur, color = Pal.ink45, fontSize = rpxText(22))
            }
        }
        // The contract price line appears only when its text is non-empty and takes " 起" under the
        // same rule as the main price.
        if (dto.settlePriceText.isNotEmpty()) {
            Spacer(Modifier.height(rpx(8)))
            Text(
                "商家合约价 ${dto.settlePriceText}${if (dto.settleFromMin) " 起" else ""}",
                color = Pal.amber, fontSize = rpxText(22),
            )
        }
        if (dto.includes.isNotEmpty()) {
            Spacer(Modifier.height(rpx(8)))
            // Kept to one ellipsized line so a long list cannot push the sales line down.
            Text(dto.includes, color = Pal.ink55, fontSize = rpxText(22),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.height(rpx(8)))
        // Always shown, even when sales is zero.
        Text("已售 ${dto.sales}", color = Pal.ink30, fontSize = rpxText(22))
    }
    // The badge is always drawn. Clip comes before background so the fill stays round, and the
    // border shows in both states.
    Box(
        modifier = Modifier.size(rpx(44)).clip(CircleShape)
            .background(if (selected) Pal.brand else Pal.white)
            .border(rpx(2), Pal.ink14, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) Text("✓", color = Pal.onBrand, fontSize = rpxText(24))
    }
}
