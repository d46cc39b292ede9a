package com.pritarel.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

// Tappable home task banner: icon badge, title, description and action label.
@Composable
internal fun HomeTaskBanner(
    icon: String,
    title: String,
    desc: String,
    action: String,
    accent: Color,
    onClick: () -> Unit
) {
    // Modifier order matters here: the first padding is an outer margin that stays untinted and
    // untappable, while clickable wraps the background and border, so the whole card, inner
    // padding included, takes taps.
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(start = rpx(24), end = rpx(24), bottom = rpx(20))
            .background(accent.copy(alpha = 0.06f), RoundedCornerShape(rpx(28)))
            .border(rpx(1), accent.copy(alpha = 0.16f), RoundedCornerShape(rpx(28)))
            .clickable { onClick() }
            .padding(rpx(24)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The badge uses a stronger tint of the same accent (alpha 0.12) than the card fill
        // (0.06), so it stands out against the card.
        Box(
            modifier = Modifier.size(rpx(72))
                .background(accent.copy(alpha = 0.12f), RoundedCornerShape(rpx(22))),
            contentAlignment = Alignment.Center
        ) {
            Text(icon, color = accent, fontSize = rpxText(28), fontWeight = FontWeight.Bold)
        }
        // weight(1f) gives this column all the width the badge and action label leave, so the
        // label stays at the trailing edge and long text wraps instead of pushing it out.
        Column(
            modifier = Modifier.weight(1f).padding(horizontal = rpx(20)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(title, color = Pal.ink, fontSize = rpxText(25), fontWeight = FontWeight.SemiBold)
            Text(desc, color = Pal.ink45, fontSize = rpxText(20), lineHeight = rpxText(30),
                modifier = Modifier.padding(top = rpx(6)))
        }
        Text("$action ›", color = accent, fontSize = rpxText(21), fontWeight = FontWeight.SemiBold)
    }
}
