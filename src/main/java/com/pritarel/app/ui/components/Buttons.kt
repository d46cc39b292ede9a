/*
 * Three button styles that all render through ButtonBox, which draws a rounded, clickable box with
 * centered text. The public functions only pick the background, text and border colors. Only
 * PrimaryButton exposes enabled; the other two always pass true.
 */
package com.pritarel.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

/** 主按钮：品牌色实底、白字；enabled = false 时变淡且不可点。 */
@Composable
fun PrimaryButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // border = null means ButtonBox draws no outline for the solid button.
    ButtonBox(text, modifier, enabled, onClick, bg = Pal.brand, fg = Pal.onBrand, border = null)
}

/** 描边按钮：白底、品牌色边框与文字。 */
@Composable
fun OutlineButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Always enabled, so this button cannot appear dimmed.
    ButtonBox(text, modifier, true, onClick, bg = Pal.white, fg = Pal.brand, border = Pal.brand)
}

/** 次要按钮：纸色底、墨色文字。 */
@Composable
fun PlainButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Uses a light ink border rather than the brand color, to set it apart from OutlineButton.
    ButtonBox(text, modifier, true, onClick, bg = Pal.paper, fg = Pal.ink, border = Pal.ink14)
}

/**
 * Shared drawing for all three styles.
 */
@Composable
private fun ButtonBox(
    text: String,
    modifier: Modifier,
    enabled: Boolean,
    onClick: () -> Unit,
    bg: Color,
    fg: Color,
    border: Color?,
) {
    val shape = RoundedCornerShape(12.rpx)
    // clip comes before background so the fill takes the rounded shape; the minimum height of 76
    // rpx keeps short labels tall enough to tap.
    var m = modifier.heightIn(min = 76.rpx).clip(shape).background(bg)
    // The border is added only when a color is given, and it follows the same rounded shape.
    if (border != null) m = m.border(2.rpx, border, shape)
    // clickable is applied after clip, so the touch feedback stays inside the rounded shape;
    // padding comes after it, so the padding area is also tappable.
    Box(
        m.clickable(enabled = enabled) { onClick() }.padding(horizontal = 28.rpx, vertical = 16.rpx),
        contentAlignment = Alignment.Center,
    ) {
        // A disabled button keeps its colors but drops the text to half alpha; clickable(enabled =
        // false) ignores taps.
        Text(
            text, color = if (enabled) fg else fg.copy(alpha = 0.5f), fontSize = 28.rpxText,
            fontWeight = FontWeight.Medium, textAlign = TextAlign.Center,
        )
    }
}
