package com.pritarel.app.ui.neworder

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.pritarel.app.data.model.PackageItemDto
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.DatePickField
import com.pritarel.app.ui.components.SimpleFormRow
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.components.TimePickField
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.Format

@Composable
private fun StepInfo(s: NewOrderViewModel.UiState, vm: NewOrderViewModel) {
    CardBox {
        SimpleFormRow("选填", false) {
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                // Each callback is wrapped in remember(vm), so the same lambda instance is passed
                // on every recomposition until vm changes. Date and time are kept as separate
                // strings.
                DatePickField(s.expireDate, "选填（促销限时用）", remember(vm) { { v: String -> vm.onExpireDateChange(v) } })
                Spacer(Modifier.height(rpx(12)))
                TimePickField(s.expireTime, "截止时间", remember(vm) { { v: String -> vm.onExpireTimeChange(v) } })
            }
        }
    }
    CardBox {
        SimpleFormRow("顾客姓名", true) { SimpleTextField(s.customerName, "请输入顾客姓名", remember(vm) { { v: String -> vm.onCustomerNameChange(v) } }) }
        // Input is capped at 11 characters on a numeric keyboard. Customers look up their orders
        // by this number.
        SimpleFormRow("顾客手机号", true) { SimpleTextField(s.customerPhone, "顾客凭此手机号查单", remember(vm) { { v: String -> vm.onCustomerPhoneChange(v) } }, keyboardType = KeyboardType.Number, maxLength = 11) }
        SimpleFormRow("备注") { SimpleTextField(s.remark, "选填，如特殊需求、服装要求等", remember(vm) { { v: String -> vm.onRemarkChange(v) } }, singleLine = false) }
        SimpleFormRow("订单数") {
            CountStepper(s.orderCount, remember(vm) { { c: Int -> vm.changeOrderCount(c) } })
        }
        // Shown only for two or more orders, since each counted order is created separately.
        if (s.orderCount > 1) {
            Spacer(Modifier.height(rpx(12)))
            Text(
                "将创建 ${s.orderCount} 个独立订单，摄影店分别接单",
                color = Pal.amber,
                fontSize = rpxText(22)
            )
        }
    }
}

/**
 * A null price gives an empty string, not a formatted zero.
 */
private fun PackageItemDto.priceText(): String = price?.let { Format.formatMoney(it) } ?: ""
