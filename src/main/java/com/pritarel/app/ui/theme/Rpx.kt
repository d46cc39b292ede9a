/*
 * Converts design units, where 750 rpx spans the screen width, into dp and sp from the system
 * display metrics, recomputed on every call.
 */
package com.pritarel.app.ui.theme

import android.content.res.Resources
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * rpx：750 rpx = 屏幕宽度。按系统显示参数换算（不依赖 Composition，可在任何地方调用）。
 */
private fun dpPerRpx(): Float {
    val m = Resources.getSystem().displayMetrics
    // For example, 1080 px at density 3.0 gives 360 dp, and 360 / 750 = 0.48 dp per rpx. So 24.rpx
    // is 11.52 dp.
    return m.widthPixels / m.density / 750f
}

fun rpx(v: Int): Dp = (v * dpPerRpx()).dp
fun rpx(v: Float): Dp = (v * dpPerRpx()).dp
val Int.rpx: Dp get() = rpx(this)

/** 字号：同样按 750 rpx = 屏宽换算成 sp。 */
fun rpxText(v: Int): TextUnit = (v * dpPerRpx()).sp
/**
 * The same factor is used as an sp count, so text is further scaled by the user's font-size
 * setting.
 */
fun rpxText(v: Float): TextUnit = (v * dpPerRpx()).sp
val Int.rpxText: TextUnit get() = rpxText(this)
val Float.rpxText: TextUnit get() = rpxText(this)

/** 标题用衬线体（系统自带，不带字体文件）。 */
val serifFamily: FontFamily = FontFamily.Serif
