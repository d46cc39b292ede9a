/*
 * Holds the app's fixed colours as one object of constants. Every translucent variant is derived
 * from a base colour with copy(alpha), so changing a base colour changes all of its variants too.
 */
package com.pritarel.app.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * 暖色调色板：纸色底、赤陶品牌色、深棕黑墨色。
 * inkNN = 墨色的 NN% 透明度。
 */
object Pal {
    val paper = Color(0xFFF7F1E8)
    val white = Color(0xFFFFFFFF)
    val brand = Color(0xFFA94E2D)
    val onBrand = Color(0xFFFFFFFF)
    val ink = Color(0xFF2A201B)
    val amber = Color(0xFF96600F)
    val teal = Color(0xFF2C7A70)
    val danger = Color(0xFFC0392B)
    val frozenRed = Color(0xFFB3261E)

    /**
     * The number in each inkNN name is its alpha in hundredths, so ink02 is 0.02 and ink68 is
     * 0.68.
     */
    val ink02 = ink.copy(alpha = 0.02f)
    val ink06 = ink.copy(alpha = 0.06f)
    val ink08 = ink.copy(alpha = 0.08f)
    val ink14 = ink.copy(alpha = 0.14f)
    val ink30 = ink.copy(alpha = 0.30f)
    val ink40 = ink.copy(alpha = 0.40f)
    val ink45 = ink.copy(alpha = 0.45f)
    val ink55 = ink.copy(alpha = 0.55f)
    val ink60 = ink.copy(alpha = 0.60f)
    val ink65 = ink.copy(alpha = 0.65f)
    val ink68 = ink.copy(alpha = 0.68f)
    val brand08 = brand.copy(alpha = 0.08f)
    val brand30 = brand.copy(alpha = 0.30f)
    /** 品牌底（heroBrush）上的次要文字 */
    val paper65 = paper.copy(alpha = 0.65f)

    /** 头图渐变：品牌色到深赤陶，白字与 paper65 都清晰可读 */
    val heroBrush: Brush = Brush.linearGradient(listOf(brand, Color(0xFF5A2718)))

    // 透明度变体：名字即含义，如 ink55_0d7 = ink55 再乘 0.7，amber_0d7 = amber 的 70%
    val ink_0d7 = ink.copy(alpha = 0.7f)
    /**
     * The two alphas are multiplied here: 0.45 × 0.7 = 0.315. On the next line, 0.55 × 0.7 =
     * 0.385.
     */
    val ink45_0d7 = ink.copy(alpha = 0.45f * 0.7f)
    val ink55_0d7 = ink.copy(alpha = 0.55f * 0.7f)
    val amber_0d7 = amber.copy(alpha = 0.7f)
}
