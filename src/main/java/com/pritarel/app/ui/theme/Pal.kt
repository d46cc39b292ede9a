package com.pritarel.app.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * 暖色调色板：纸色底、赤陶品牌色、深棕黑墨色。
 * inkNN = 墨色的 NN% 透明度；首字母大写的名字是同一颜色的别名（部分页面这样写）。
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
    val heroBrush: Brush = Brush.linearGradient(listOf(Color(0xFFA94E2D), Color(0xFF5A2718)))

    // 透明度变体：名字即含义，如 ink55_0d7 = ink55 再乘 0.7，amber_0d7 = amber 的 70%
    val ink_0d7 = ink.copy(alpha = 0.7f)
    val ink45_0d7 = ink.copy(alpha = 0.45f * 0.7f)
    val ink55_0d7 = ink.copy(alpha = 0.55f * 0.7f)
    val amber_0d7 = amber.copy(alpha = 0.7f)

    // 首字母大写的别名（JvmName 避开与小写名同名的 getter）
    @get:JvmName("getPaperAlias") val Paper get() = paper
    @get:JvmName("getWhiteAlias") val White get() = white
    @get:JvmName("getBrandAlias") val Brand get() = brand
    @get:JvmName("getOnBrandAlias") val OnBrand get() = onBrand
    @get:JvmName("getBrand30Alias") val Brand30 get() = brand30
    @get:JvmName("getInkAlias") val Ink get() = ink
    @get:JvmName("getInk14Alias") val Ink14 get() = ink14
    @get:JvmName("getInk30Alias") val Ink30 get() = ink30
    @get:JvmName("getInk45Alias") val Ink45 get() = ink45
    @get:JvmName("getInk65Alias") val Ink65 get() = ink65
    @get:JvmName("getAmberAlias") val Amber get() = amber
    @get:JvmName("getTealAlias") val Teal get() = teal
    @get:JvmName("getDangerAlias") val Danger get() = danger
}
