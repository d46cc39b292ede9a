package com.pritarel.app.ui.neworder

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.pritarel.app.data.model.PackageItemDto
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.DatePickField
import com.pritarel.app.ui.components.SimpleFormRow
import com.pritarel.app.ui.components.TimePickField
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily

@Composable
private fun StepInfo(state: NewOrderViewModel.UiState, vm: NewOrderViewModel) {
    // With no selected package the whole step renders nothing, so every card below can assume
    // `pkg` is non-null.
    val pkg = state.selectedPackage ?: return
    // 当前套餐
    CardBox(modifier = Modifier.padding(horizontal = 24.rpx(), vertical = 20.rpx())) {
        Text("当前套餐：${pkg.name}",
            fontSize = 28.rpxText(), color = Pal.ink_0d7,
            fontFamily = serifFamily)
        Spacer(Modifier.height(8.rpx()))
        // 价格 · 时长（时长文案为空时用时长字段）
        val parts = "${pkg.priceText} · ${pkg.durationText.ifBlank { pkg.duration }}"
        Text(parts, fontSize = 26.rpxText(), color = Pal.amber_0d7)
        // 商家合约价
        if (pkg.settlePriceText.isNotEmpty()) {
            Spacer(Modifier.height(8.rpx()))
            val settleLabel = "商家合约价 ${pkg.settlePriceText}" +
                (if (pkg.settleFromMin) " 起" else "")
            Text(settleLabel, fontSize = 22.rpxText(), color = Pal.amber_0d7)
        }
        // 已选的具体套餐内容
        val item = state.selectedPackageItem
        if (item != null) {
            Spacer(Modifier.height(8.rpx()))
            // The customer price suffix is added only when `priceText(item)` is non-empty.
            Text("套餐内容：${item.name}${if (priceText(item).isNotEmpty()) "（顾客价 ${priceText(item)}）" else ""}",
                fontSize = 24.rpxText(), color = Pal.ink55_0d7)
        }
    }

    // 套餐内容、拍摄时间、拍摄地点与订单有效期
    CardBox(modifier = Modifier.padding(horizontal = 24.rpx(), vertical = 12.rpx())) {
        // 具体套餐选择
        if (pkg.items.size > 1) {
            // The item chooser appears only when the package has more than one item.
            FormLabel("套餐内容", required = true)
            Spacer(Modifier.height(16.rpx()))
            pkg.items.forEach { item ->
                val isSelected = state.selectedPackageItem?.id == item.id
                PackageItemRow(
                    item = item,
                    isSelected = isSelected,
                    onClick = { vm.selectPackageItem(item) },
                )
                Spacer(Modifier.height(12.rpx()))
            }
        }

        // 拍摄日期
        SimpleFormRow("拍摄日期", required = true) {
            DatePickField(
                value = state.shootDate,
                placeholder = "请选择日期",
                onValueChange = vm::onDateChange
            )
        }

        // 拍摄时间：不限 / 具体
        FormLabel("拍摄时间", required = true)
        Spacer(Modifier.height(16.rpx()))
        ShootModeRow(state.shootTimeMode, vm::onShootTimeModeChange)
        // The time picker appears only in "specific" mode. Switching back to "any" hides it here
        // without touching `shootTime`.
        if (state.shootTimeMode == "specific") {
            Spacer(Modifier.height(8.rpx()))
            SimpleFormRow("具体时间", required = true) {
                TimePickField(
                    value = state.shootTime,
                    placeholder = "请选择时间",
                    onValueChange = vm::onShootTimeChange
                )
            }
        }

        Spacer(Modifier.height(28.rpx()))

        // 拍摄地点：按数量限制单选或多选
        if (state.pkgLocations.isNotEmpty()) {
            FormLabel(
                if (state.locationLimit > 1) "拍摄地点（已选 ${state.selectedCount}/${state.locationLimit} 个）" else "拍摄地点（单选）",
                required = true
            )
            Spacer(Modifier.height(16.rpx()))
            state.pkgLocations.forEachIndexed { idx, loc ->
                val hasAddr = loc.label != loc.address && loc.address.isNotEmpty()
                // `idx` is the position in `pkgLocations`, so the toggle depends on that list
                // keeping its order between composition and click.
                LocRow(
                    label = loc.label,
                    address = loc.address,
                    checked = loc.checked,
                    enabled = hasAddr,
                    onClick = { vm.togglePackageLocation(idx) }
                )
                Spacer(Modifier.height(12.rpx()))
            }
        }

        // 有效期——放在地点之后，最后一项
        SimpleFormRow("订单有效期") {
            ExpirePicker(
                value = state.expireDate,
                choices = state.orderExpireChoices,
                onChange = vm::onExpireDateChange
            )
        }
        // 有效期说明：选了有效期才提示
        if (state.expireDate.isNotEmpty()) {
            // The expiry notice is shown only after an expiry date has been chosen.
            Spacer(Modifier.height(12.rpx()))
            Text("到期后未拍摄的订单将自动失效，不再展示",
                fontSize = 22.rpxText(), color = Pal.ink45_0d7)
        }
    }

    CardBox(modifier = Modifier.padding(horizontal = 24.rpx(), vertical = 12.rpx())) {
        CounterRow("拍摄人数", state.peopleCount, vm::setPeopleCount)
        Spacer(Modifier.height(24.rpx()))
        CounterRow("拍摄角度", state.angleCount, vm::setAngleCount)
        Spacer(Modifier.height(24.rpx()))
        CounterRow("选片数量", state.selectCount, vm::setSelectCount)
    }
}

@Composable
private fun PackageItemRow(
    item: PackageItemDto,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    // The price-or-contact choice is keyed on `item.price`, while the displayed text comes from
    // `priceText(item)`.
    val hasPrice = item.price.isNotEmpty()
    CardBox(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        borderColor = if (isSelected) Pal.amber_0d7 else Pal.wa_b7,
        borderWidth = if (isSelected) 2.rpx() else 1.rpx(),
        backgroundColor = if (isSelected) Pal.amber_0d02 else Color.Transparent,
        shadowElevation = null,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The name takes the remaining width and ellipsizes on one line, so the price text
            // keeps its full width.
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                Text(item.name, fontSize = 28.rpxText(), color = Pal.ink_0d8,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f))
            }
            Spacer(Modifier.width(12.rpx()))
            if (hasPrice) {
                Text(priceText(item), fontSize = 28.rpxText(), color = Pal.amber_0d7,
                    fontFamily = serifFamily)
            } else {
                Text("联系商家", fontSize = 24.rpxText(), color = Pal.ink35_0d7)
            }
        }
    }
}

@Composable
private fun ShootModeRow(mode: String, onChange: (String) -> Unit) {
    val options = listOf("不限", "具体")
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.rpx())) {
        options.forEach { o ->
            val code = if (o == "不限") "any" else "specific"
            val selected = mode == code
            // These animation states are created inside the loop. The fixed two-item option list
            // keeps their call order stable across recompositions.
            val bg by animateColorAsState(
                if (selected) Pal.amber_0d78 else Color.Transparent,
                animationSpec = spring(stiffness = Spring.StiffnessMedium),
                label = "smBg"
            )
            val text by animateColorAsState(
                if (selected) textOnAmber else Pal.ink60_0d7,
                animationSpec = spring(stiffness = Spring.StiffnessMedium),
                label = "smText"
            )
            Box(
                modifier = Modifier.clip(RoundedCornerShape(22.rpx()))
                    .background(bg)
                    .then(if (!selected) Modifier.border(1.rpx(), Pal.wa_b75, RoundedCornerShape(22.rpx())) else Modifier)
                    .clickable { onChange(code) }
                    .padding(horizontal = 14.rpx(), vertical = 6.rpx())
            ) {
                Text(o, fontSize = 24.rpxText(), fontWeight = FontWeight.Medium,
                    color = text)
            }
        }
    }
}

@Composable
private fun LocRow(label: String, address: String, checked: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val showAddress = label != address  // 名称与地址不同时才显示地址行
    // Disabled rows get no click handler, so tapping them cannot toggle the location.
    CardBox(onClick = if (enabled) onClick else null, modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.Top) {
            Checkmark(checked, enabled = enabled)
            Spacer(Modifier.width(8.rpx()))
            Column(modifier = Modifier.weight(1f)) {
                Text(label, fontSize = 26.rpxText(), color = Pal.ink_0d8, fontWeight = FontWeight.Bold)
                if (showAddress) {
                    Spacer(Modifier.height(4.rpx()))
                    Text(address, fontSize = 22.rpxText(), color = Pal.ink45_0d7,
                        lineHeight = 32.rpxText())
                }
                if (!enabled) {
                    Spacer(Modifier.height(4.rpx()))
                    Text("(该地点无详细地址，不可选择)", fontSize = 20.rpxText(), color = Pal.ink30_0d7)
                }
            }
        }
    }
}
