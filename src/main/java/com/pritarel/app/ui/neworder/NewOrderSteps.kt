/*
 * Renders two steps of the new-order flow in Compose, driven entirely by NewOrderViewModel's
 * UiState. StepPackage shows the chosen store and its packages. StepInfo shows the chosen
 * package's summary, then the item, shoot time, location and expiry fields, then the customer
 * fields and order count. Each composable only reads state and passes every tap or edit to a view
 * model method, so selections, limits and clearing of dependent fields all happen in the view
 * model.
 */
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pritarel.app.data.model.PackageDto
import com.pritarel.app.data.model.PackageItemDto
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.DatePickField
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.SimpleFormRow
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.components.TimePickField
import com.pritarel.app.ui.neworder.NewOrderViewModel.UiState
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily

/**
 * Shows the current store name, or empty text when no store is set; tapping "重新选店" hands control
 * back to the view model through restartStore().
 */
@Composable
internal fun StepPackage(state: UiState, vm: NewOrderViewModel) {
    CardBox(modifier = Modifier.padding(horizontal = 24.rpx, vertical = 20.rpx)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.rpx),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically
        ) {
            Text(state.selectedStore?.name.orEmpty(), fontSize = 30.rpxText, fontWeight = FontWeight.SemiBold, color = Pal.ink, fontFamily = serifFamily)
            Text("重新选店", fontSize = 24.rpxText, color = Pal.amber, modifier = Modifier.clickable { vm.restartStore() })
        }
    }
    // With an empty list, only the hint appears, because the loop below then draws no cards.
    if (state.packages.isEmpty()) EmptyHint("该店暂无上架套餐")
    for (pkg in state.packages) {
        // Selection is matched by id rather than by object identity, so a reloaded package with
        // the same id stays highlighted.
        val selected = state.selectedPackage?.id == pkg.id
        PackageCard(pkg, selected) { vm.selectPackage(pkg) }
    }
}

/**
 * A selected card gets a 3-rpx brand-coloured rounded border; an unselected one gets a zero-width
 * transparent border.
 */
@Composable
private fun PackageCard(pkg: PackageDto, selected: Boolean, onClick: () -> Unit) {
    CardBox(
        modifier = Modifier.padding(horizontal = 24.rpx, vertical = 12.rpx)
            .border(if (selected) 3.rpx else 0.dp, if (selected) Pal.brand else Color.Transparent, RoundedCornerShape(20.rpx))
    ) {
        PackageCardContent(selected, pkg, onClick)
    }
}

@Composable
internal fun StepInfo(state: NewOrderViewModel.UiState, vm: NewOrderViewModel) {
    // Nothing in this step is drawn until the view model has set selectedPackage.
    val pkg = state.selectedPackage ?: return
    // 当前套餐
    CardBox(modifier = Modifier.padding(horizontal = 24.rpx, vertical = 20.rpx)) {
        Text("当前套餐：${pkg.name}",
            fontSize = 28.rpxText, color = Pal.ink_0d7,
            fontFamily = serifFamily)
        Spacer(Modifier.height(8.rpx))
        // 价格 · 时长（时长文案为空时用时长字段）
        val parts = "${pkg.priceText} · ${pkg.durationText.ifBlank { pkg.duration }}"
        Text(parts, fontSize = 26.rpxText, color = Pal.amber_0d7)
        // 商家合约价
        if (pkg.settlePriceText.isNotEmpty()) {
            Spacer(Modifier.height(8.rpx))
            // When settleFromMin is set, " 起" is appended, e.g. "商家合约价 ¥199 起"; otherwise the
            // label ends at the price.
            val settleLabel = "商家合约价 ${pkg.settlePriceText}" +
                (if (pkg.settleFromMin) " 起" else "")
            Text(settleLabel, fontSize = 22.rpxText, color = Pal.amber_0d7)
        }
        // 已选的具体套餐内容
        val item = state.selectedPackageItem
        // The item line appears only once an item is chosen, so it tracks the picker rows below.
        if (item != null) {
            Spacer(Modifier.height(8.rpx))
            // The customer price suffix is added only when `item.priceText()` is non-empty.
            Text("套餐内容：${item.name}${if (item.priceText().isNotEmpty()) "（顾客价 ${item.priceText()}）" else ""}",
                fontSize = 24.rpxText, color = Pal.ink55_0d7)
        }
    }

    // 套餐内容、拍摄时间、拍摄地点与订单有效期
    CardBox(modifier = Modifier.padding(horizontal = 24.rpx, vertical = 12.rpx)) {
        // 具体套餐选择
        if (pkg.items.size > 1) {
            // The item picker appears only when the package has two or more items; with one or
            // none, no choice is offered here.
            FormLabel("套餐内容", required = true)
            Spacer(Modifier.height(16.rpx))
            // Each row is matched by id to selectedPackageItem, and tapping a row passes that item
            // to selectPackageItem.
            pkg.items.forEach { item ->
                val isSelected = state.selectedPackageItem?.id == item.id
                PackageItemRow(
                    dto = item,
                    selected = isSelected,
                    onClick = { vm.selectPackageItem(item) },
                )
                Spacer(Modifier.height(12.rpx))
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

        // 拍摄时间：摄影师商议 / 指定时间
        FormLabel("拍摄时间", required = true)
        Spacer(Modifier.height(16.rpx))
        // A null mode from the row is ignored, so this callback can only switch the mode and never
        // clear it.
        ShootModeRow(state.shootTimeMode) { if (it != null) vm.onShootTimeModeChange(it) }
        // The time picker appears only in "specific" mode. Switching to "negotiate" hides it, and the
        // view model clears `shootTime`.
        if (state.shootTimeMode == "specific") {
            Spacer(Modifier.height(8.rpx))
            SimpleFormRow("具体时间", required = true) {
                TimePickField(
                    value = state.shootTime,
                    placeholder = "请选择时间",
                    onValueChange = vm::onTimeChange
                )
            }
        }

        Spacer(Modifier.height(28.rpx))

        // 拍摄地点：按数量限制单选或多选
        if (state.pkgLocations.isNotEmpty()) {
            // With a limit above 1, the label shows progress; for example, selectedCount 1 and
            // locationLimit 3 give "拍摄地点（已选 1/3 个）". Otherwise it is labelled as single choice.
            FormLabel(
                if (state.locationLimit > 1) "拍摄地点（已选 ${state.selectedCount}/${state.locationLimit} 个）" else "拍摄地点（单选）",
                required = true
            )
            Spacer(Modifier.height(16.rpx))
            // Rows report their list index to toggleLoc, so the order of pkgLocations must match
            // the view model's list; the view model decides whether a toggle respects the limit.
            state.pkgLocations.forEachIndexed { idx, loc ->
                val hasAddr = loc.label != loc.address && loc.address.isNotEmpty()
                LocRow(
                    label = loc.label,
                    address = loc.address,
                    checked = loc.checked,
                    showAddr = hasAddr,
                    onClick = { vm.toggleLoc(idx) }
                )
                Spacer(Modifier.height(12.rpx))
            }
        }

        // 有效期——放在地点之后，最后一项
        SimpleFormRow("订单有效期") {
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                // remember(vm) keeps one lambda instance across recompositions while the view
                // model is unchanged, so the field gets a stable callback; the same pattern is
                // used for the fields below.
                DatePickField(state.expireDate, "选填（促销限时用）", remember(vm) { { v: String -> vm.onExpireDateChange(v) } })
                Spacer(Modifier.height(rpx(12)))
                TimePickField(state.expireTime, "截止时间", remember(vm) { { v: String -> vm.onExpireTimeChange(v) } })
            }
        }
        // 有效期说明：选了有效期才提示
        if (state.expireDate.isNotEmpty()) {
            // The expiry notice depends only on the date; a time entered without a date shows no
            // notice.
            Spacer(Modifier.height(12.rpx))
            Text("到期后未拍摄的订单将自动失效，不再展示",
                fontSize = 22.rpxText, color = Pal.ink45_0d7)
        }
    }
    CardBox {
        // The phone field uses a numeric keyboard with maxLength 11; the remark field is the only
        // multi-line field in this card.
        SimpleFormRow("顾客姓名", true) { SimpleTextField(state.customerName, "请输入顾客姓名", remember(vm) { { v: String -> vm.onCustomerNameChange(v) } }) }
        SimpleFormRow("顾客手机号", true) { SimpleTextField(state.customerPhone, "顾客凭此手机号查单", remember(vm) { { v: String -> vm.onCustomerPhoneChange(v) } }, keyboardType = KeyboardType.Number, maxLength = 11) }
        SimpleFormRow("备注") { SimpleTextField(state.remark, "选填，如特殊需求、服装要求等", remember(vm) { { v: String -> vm.onRemarkChange(v) } }, singleLine = false) }
        SimpleFormRow("订单数") {
            // The stepper reports the proposed count, and changeOrderCount decides what value is
            // actually stored.
            CountStepper(state.orderCount, remember(vm) { { c: Int -> vm.changeOrderCount(c) } })
        }
        // For counts above 1, a notice explains that separate orders will be created; for example,
        // 3 gives "将创建 3 个独立订单，摄影店分别接单".
        if (state.orderCount > 1) {
            Spacer(Modifier.height(rpx(12)))
            Text(
                "将创建 ${state.orderCount} 个独立订单，摄影店分别接单",
                color = Pal.amber,
                fontSize = rpxText(22)
            )
        }
    }
}
