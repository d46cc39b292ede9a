package com.pritarel.app.ui.neworder

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pritarel.app.data.model.PackageDto
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.neworder.NewOrderViewModel.UiState
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.SerifFamily
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

@Composable
private fun StepPackage(state: UiState, vm: NewOrderViewModel) {
    CardBox(modifier = Modifier.padding(horizontal = 24.rpx, vertical = 20.rpx)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.rpx),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically
        ) {
            // When no store is selected, the name is blank instead of failing.
            Text(state.selectedStore?.name.orEmpty(), fontSize = 30.rpxText, fontWeight = FontWeight.SemiBold, color = Pal.Ink, fontFamily = SerifFamily)
            Text("重新选店", fontSize = 24.rpxText, color = Pal.Amber, modifier = Modifier.clickable { vm.restartStore() })
        }
    }
    // With no packages, only the hint shows, because the loop below draws nothing.
    if (state.packages.isEmpty()) EmptyHint("该店暂无上架套餐")
    for (pkg in state.packages) {
        // Selection is matched by id, not by object identity. When no package is selected, no card
        // gets a border.
        val selected = state.selectedPackage?.id == pkg.id
        PackageCard(pkg, selected) { vm.selectPackage(pkg) }
    }
}

@Composable
private fun PackageCard(pkg: PackageDto, selected: Boolean, onClick: () -> Unit) {
    // Draws one package as a card. When not selected, the border is zero width and transparent, so
    // nothing is drawn.
    CardBox(
        modifier = Modifier.padding(horizontal = 24.rpx, vertical = 12.rpx)
            .border(if (selected) 3.rpx else 0.dp, if (selected) Pal.Brand else Color.Transparent, RoundedCornerShape(20.rpx))
    ) {
        // name + price
        Row(Modifier.fillMaxWidth().padding(bottom = 10.rpx),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the name the leftover width, so the price stays at the right edge.
            // A long name wraps to two lines at most.
            Text(pkg.name, fontSize = 28.rpxText, color = Pal.Ink, modifier = Modifier.weight(1f), maxLines = 2, fontFamily = SerifFamily)
            // The price is rounded to whole yuan, so 12.5 shows as "¥13". format() uses the
            // default locale, so some locales print a comma as the decimal separator.
            Text("¥${"%.0f".format(pkg.price)}", fontSize = 36.rpxText, fontWeight = FontWeight.Bold, color = Pal.Amber, fontFamily = SerifFamily)
        }
        // 菜品构成
        val dishContent = if (pkg.dishCount <= 0) "—" else "主餐 ${pkg.dishCount}道" +
            (if (pkg.sides.isNotEmpty()) " · 配菜 ${pkg.sides.size}道" else "") +
            (if (pkg.soups.isNotEmpty()) " · 汤品 ${pkg.soups.size}道" else "")
        Text("菜品构成", fontSize = 22.rpxText, color = Pal.Ink3)
        Text(dishContent, fontSize = 26.rpxText, color = Pal.Ink, modifier = Modifier.padding(bottom = 12.rpx))
        // 主餐（仅披露数量的比重时按比重显示，否则纯展示）
        Column(Modifier.padding(bottom = 8.rpx)) {
            Text("主餐 · 共计荤素 ${"%.2f".format(pkg.totalWeightGrams)}g · ¥${"%.2f".format(pkg.dishCost)}", fontSize = 22.rpxText, color = Pal.Ink3)
            for (d in pkg.dishes) {
                Row(Modifier.fillMaxWidth().padding(vertical = 2.rpx),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("${if (d.isMeat) "荤" else "素"} · ", fontSize = 22.rpxText, color = if (d.isMeat) Pal.Red else Pal.Green)
                    Text(d.name, fontSize = 24.rpxText, color = Pal.Ink, modifier = Modifier.weight(1f))
                    // The weight is shown only when it is disclosed and not null. "%.0f" rounds
                    // it, so 152.6 shows as "153g".
                    val w = if (d.webDisclose && d.weightGrams != null) "  ${"%.0f".format(d.weightGrams)}g" else ""
                    Text("×${d.count}$w", fontSize = 22.rpxText, color = Pal.Ink3)
                }
            }
        }
        // 推荐配菜
        if (pkg.sides.isNotEmpty()) {
            // Uses sideCount, not the list size. A sideCount of zero or less still reads as 1.
            val avail = pkg.sideCount.coerceAtLeast(1)
            Text("建议搭配 $avail 种配菜", fontSize = 26.rpxText, fontWeight = FontWeight.SemiBold, color = Pal.Ink, modifier = Modifier.padding(top = 8.rpx))
            Text("配菜由入驻商家支持以菜单所载相应配置为准", fontSize = 20.rpxText, color = Pal.Ink4)
            Text("首选", fontSize = 20.rpxText, color = Pal.Ink3, modifier = Modifier.padding(top = 6.rpx, bottom = 4.rpx))
            SideRows(pkg.sides)
        }
        // 汤品
        if (pkg.soups.isNotEmpty()) {
            Text("汤品", fontSize = 26.rpxText, fontWeight = FontWeight.SemiBold, color = Pal.Ink, modifier = Modifier.padding(top = 8.rpx))
            Text("汤品由入驻商家支持以菜单所载相应配置为准", fontSize = 20.rpxText, color = Pal.Ink4)
            for (s in pkg.soups)
                Text("${s.gradeLabel}  ${s.name}", fontSize = 20.rpxText, color = Pal.Ink4, modifier = Modifier.padding(vertical = 2.rpx))
        }
        // 费用
        Column(Modifier.fillMaxWidth().padding(top = 8.rpx, start = 8.rpx, end = 8.rpx, bottom = 4.rpx)
            ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("拼团方式：", fontSize = 22.rpxText, color = Pal.Ink)
                Box(
                    Modifier.clip(CircleShape).background(Pal.Ink).padding(horizontal = 20.rpx, vertical = 8.rpx)
                ) { Text("一键拼团（满人开团，未满退款）", fontSize = 20.rpxText, color = Color.White) }
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("顾客主菜：", fontSize = 22.rpxText, color = Pal.Ink)
                Text("¥${"%.2f".format(pkg.dishCost)}", fontSize = 22.rpxText, color = Pal.Ink, modifier = Modifier.padding(start = 12.rpx))
            }
            // The side row below is drawn only when sides is non-empty, so the floor of 1 never
            // changes what is shown. The count comes from sides.size, not sideCount.
            val selCount = pkg.sides.size.coerceAtLeast(1)
            if (pkg.sides.isNotEmpty()) { Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("拼团配菜：", fontSize = 22.rpxText, color = Pal.Ink)
                Text("任选 $selCount × ¥${"%.2f".format(pkg.sideUnitLow)} - ¥${"%.2f".format(pkg.sideUnitHigh)}", fontSize = 22.rpxText, color = Pal.Ink2, modifier = Modifier.padding(start = 12.rpx))
            } }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("主餐成本：", fontSize = 22.rpxText, color = Pal.Ink)
                Row(Modifier.padding(start = 12.rpx), verticalAlignment = Alignment.CenterVertically) {
                    Text("按定价", fontSize = 22.rpxText, color = Pal.Ink2)
                    // A multiplier of 1.25 shows " + 25%". toInt() truncates the fraction. Zero or
                    // negative leaves only " × 率 ".
                    val w = if (pkg.markupMultiplier > 0) " + ${((pkg.markupMultiplier - 1) * 100).toInt()}%" else ""
                    Text(" × 率 $w", fontSize = 22.rpxText, color = Pal.Ink2)
                }
            }
        }
    }
}

/**
 * Draws one row per side with its name, grade and estimated unit price range. Every cell is
 * limited to a single line.
 */
@Composable
private fun SideRows(sides: List<com.pritarel.app.data.model.SideDto>) {
    Column(Modifier.fillMaxWidth()) {
        for (s in sides) Row(Modifier.fillMaxWidth().padding(vertical = 3.rpx), verticalAlignment = Alignment.CenterVertically) {
            Text("·  ${s.name}", fontSize = 22.rpxText, color = Pal.Ink2, modifier = Modifier.weight(1f), maxLines = 1)
            Text(s.gradeLabel, fontSize = 18.rpxText, color = Pal.Ink4, maxLines = 1, modifier = Modifier.padding(start = 8.rpx, end = 10.rpx).clip(CircleShape).background(Pal.Cream).padding(horizontal = 12.rpx, vertical = 2.rpx))
            Text("¥${"%.2f".format(s.unitLowEst)} - ¥${"%.2f".format(s.unitHighEst)}", fontSize = 20.rpxText, color = Pal.Ink3, maxLines = 1)
        }
    }
}
