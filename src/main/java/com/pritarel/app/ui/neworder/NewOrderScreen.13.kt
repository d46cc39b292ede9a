package com.pritarel.app.ui.neworder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pritarel.app.data.model.PackageDto
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily

/** 支付步骤的订单确认卡片：摄影店、套餐、拍摄时间与地点、订单数、顾客 */
@Composable
internal fun ColumnScope.StepPaySummary(state: NewOrderViewModel.UiState, dto: PackageDto) {
    Text("摄影店：${state.selectedStore?.name.orEmpty()}", fontSize = rpxText(26), color = Pal.ink55)
    Spacer(Modifier.height(rpx(16)))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(dto.name, fontSize = rpxText(30), color = Pal.ink, fontFamily = serifFamily)
        Text(dto.priceText, fontSize = rpxText(30), color = Pal.amber)
    }
    state.selectedPackageItem?.let { pi ->
        Spacer(Modifier.height(rpx(12)))
        // The price suffix is added only when priceText() is non-empty, so no bare "（顾客价 ）"
        // appears.
        ConfirmRow("套餐内容", pi.name + if (pi.priceText().isNotEmpty()) "（顾客价 ${pi.priceText()}）" else "")
    }
    Spacer(Modifier.height(rpx(12)))
    // In "negotiate" mode the date stays but the time is replaced by 摄影师商议.
    ConfirmRow("拍摄时间", "${state.shootDate} ${if (state.shootTimeMode == "negotiate") "摄影师商议" else state.shootTime}")
    Spacer(Modifier.height(rpx(12)))
    ConfirmRow("拍摄地点", if (state.pkgLocations.isNotEmpty()) "已选 ${state.selectedCount} 个" else "由摄影店套餐配置")
    // A single order shows no count row.
    if (state.orderCount > 1) {
        Spacer(Modifier.height(rpx(12)))
        ConfirmRow("订单数", "${state.orderCount} 单")
    }
    Spacer(Modifier.height(rpx(12)))
    // trim drops the joining space when name or phone is blank; both blank leaves an empty value.
    ConfirmRow("顾客", (state.customerName + " " + state.customerPhone).trim())
}

/** 支付方式选择：记账（credit）或到店付款（wechat） */
@Composable
internal fun ColumnScope.StepPayMethods(state: NewOrderViewModel.UiState, model: NewOrderViewModel) {
    InnerTitle("支付方式")
    Spacer(Modifier.height(rpx(16)))
    // Selection is plain string equality, so these keys must match the values payMethod holds.
    PayOption("记账（线下结算）", state.payMethod == "credit") { model.onPayMethodChange("credit") }
    Spacer(Modifier.height(rpx(20)))
    PayOption("到店付款（下单后确认收款）", state.payMethod == "wechat") { model.onPayMethodChange("wechat") }
}

@Composable
private fun ConfirmRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        Text("$label：", fontSize = rpxText(24), color = Pal.ink45)
        // weight(1f) makes a long value wrap inside the space the label leaves, and Top alignment
        // keeps the label beside its first line.
        Text(value, fontSize = rpxText(24), color = Pal.ink, modifier = Modifier.weight(1f))
    }
}
