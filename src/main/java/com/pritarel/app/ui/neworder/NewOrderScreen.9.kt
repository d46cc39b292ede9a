package com.pritarel.app.ui.neworder

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import com.pritarel.app.data.model.PackageItemDto
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

@Composable
internal fun FormLabel(text: String, required: Boolean = false) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The asterisk is drawn before the label text, and only for required fields.
        if (required) Text("*", color = Pal.danger, fontSize = rpxText(28))
        Text(text, color = Pal.ink55, fontSize = rpxText(28))
    }
}

@Composable
internal fun PackageItemRow(dto: PackageItemDto, selected: Boolean, onClick: () -> Unit) {
    // Modifier order matters here: clip comes before background so the fill stays inside the
    // rounded corners, and clickable comes before padding so the padded area is tappable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(rpx(16)))
            .background(if (selected) Pal.ink08 else Pal.white)
            .border(rpx(2), if (selected) Pal.brand else Pal.ink14, RoundedCornerShape(rpx(16)))
            .clickable(onClick = onClick)
            .padding(rpx(20)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Radio indicator
        Box(
            modifier = Modifier
                .size(rpx(40))
                .clip(CircleShape)
                .background(if (selected) Pal.brand else Pal.white)
                .border(rpx(2), Pal.ink14, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) Text("✓", color = Pal.onBrand, fontSize = rpxText(22))
        }
        Spacer(Modifier.width(rpx(16)))
        // weight(1f) takes the leftover width, which pushes the price label to the row's trailing
        // edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(dto.name, color = Pal.ink, fontSize = rpxText(28))
            // The spacer is added only together with includes, so rows without it carry no extra
            // gap.
            if (dto.includes.isNotEmpty()) {
                Spacer(Modifier.height(rpx(4)))
                Text(dto.includes, color = Pal.ink45, fontSize = rpxText(22))
            }
        }
        // When priceText() returns an empty string, no price label is drawn.
        if (dto.priceText().isNotEmpty()) {
            Text("顾客价 ${dto.priceText()}", color = Pal.amber, fontSize = rpxText(24))
        }
    }
}
