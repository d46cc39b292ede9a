package com.pritarel.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily

// Full-width notice block, at least 80% of the screen height, with an optional action pill.
@Composable
internal fun LicenseBlock(
    icon: String, title: String, desc: String, background: Color,
    actionText: String? = null, onAction: () -> Unit = {},
) {
    // screenHeightDp is in dp, so an 800dp-tall screen gives a minimum block height of 640dp.
    val scope = LocalConfiguration.current.screenHeightDp
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = (scope * 0.8f).dp)
            .background(background)
            .padding(horizontal = rpx(56), vertical = rpx(120)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(icon, fontSize = rpxText(96))
        // Letter spacing is 4% of the font size (38 × 0.04 = 1.52).
        Text(title, color = Pal.ink, fontSize = rpxText(38), fontWeight = FontWeight.SemiBold,
            fontFamily = serifFamily, letterSpacing = rpxText(1.52f),
            modifier = Modifier.padding(top = rpx(36), bottom = rpx(24)))
        // Line height is 1.6 times the font size (28 × 1.6 = 44.8).
        Text(desc, color = Pal.ink65, fontSize = rpxText(28), lineHeight = rpxText(44.8f),
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(bottom = rpx(48)))
        // With no action text, no pill is drawn and onAction is never called.
        if (actionText != null) {
            // Modifier order matters here: the background and click area are applied before the
            // padding, so both cover the whole padded pill. The 999 radius exceeds half the pill's
            // height and is clamped, which gives fully round ends.
            Box(
                modifier = Modifier
                    .background(Pal.brand, RoundedCornerShape(rpx(999)))
                    .clickable(onClick = onAction)
                    .padding(horizontal = rpx(64), vertical = rpx(22)),
            ) {
                Text(actionText, color = Pal.onBrand, fontSize = rpxText(30))
            }
        }
    }
}
