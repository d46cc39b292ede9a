package com.pritarel.app.ui.neworder

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

// Selector between "negotiate" and "specific" shoot modes
@Composable
internal fun ShootModeRow(mode: String?, onModeChange: (String?) -> Unit) {
    // A null or unrecognised mode leaves both items unchecked. Tapping a checked item sends the
    // same value again, and this row never emits null.
    Row(verticalAlignment = Alignment.CenterVertically) {
        RadioItem("摄影师商议", mode == "negotiate") { onModeChange("negotiate") }
        Spacer(Modifier.width(rpx(32)))
        RadioItem("指定时间", mode == "specific") { onModeChange("specific") }
    }
}

@Composable
internal fun RadioItem(label: String, checked: Boolean, onClick: () -> Unit) {
    // The click handler sits on the whole Row, so tapping the label also selects the item.
    Row(
        modifier = Modifier.clickable { onClick() },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(rpx(36)).clip(CircleShape).border(rpx(3), if (checked) Pal.brand else Pal.ink30, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The 18 dot is half the 36 ring and is centred by the Box's alignment.
            if (checked) Box(Modifier.size(rpx(18)).clip(CircleShape).background(Pal.brand))
        }
        Spacer(Modifier.width(rpx(12)))
        Text(label, color = Pal.ink, fontSize = rpxText(28))
    }
}
