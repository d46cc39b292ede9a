package com.pritarel.app.ui.verify

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.components.Segmented
import com.pritarel.app.ui.components.SegmentedStyle
import com.pritarel.app.ui.components.SimpleFormRow
import com.pritarel.app.ui.components.SimpleTextField

// Content of the customer backup phone form row.
@Composable
internal fun RowScope.CustomerBackupPhoneField(
    form: AVerifyViewModel.VerifyForm,
    model: AVerifyViewModel,
) {
    // The key passed to onForm names the form field that is updated. The same applies to every
    // onForm call below.
    SimpleTextField(
        value = form.customerBackupPhone,
        placeholder = "选填",
        onValueChange = { model.onForm("customerBackupPhone", it) },
        keyboardType = KeyboardType.Phone,
        modifier = Modifier.weight(1f),
    )
}

@Composable
internal fun ColumnScope.CardBody(
    item: OrderItem,
    form: AVerifyViewModel.VerifyForm,
    model: AVerifyViewModel,
) {
    InnerTitle("化妆时间")

    SimpleFormRow("模式") {
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each pair is (stored mode key, visible label). Only the key reaches the form through
            // onTimeMode.
            val modes = listOf("negotiate" to "化妆师商议", "specific" to "指定时间")
            Segmented(
                options = modes,
                active = modes.first { it.first == form.shootTimeMode },
                label = { it.second },
                style = SegmentedStyle.Box,
                onChange = { model.onTimeMode(it.first) },
            )
        }
    }

    // Only "both" counts as including makeup. An empty serviceType is treated as photography. Any
    // other value sets neither flag, so no shoot time row is shown.
    val includeCosmetic = item.serviceType == "both"
    val includePhotography = item.serviceType == "photography" || item.serviceType.isEmpty()

    if (form.shootTimeMode == "specific") {
        SimpleFormRow("化妆日期") {
            shootDatePickRow(form, model)
        }
        SimpleFormRow("具体时间") {
            shootClockPickRow(form, model)
        }
        // When makeup is included, the shoot time is booked later by the customer, so only a note
        // is shown here.
        if (includeCosmetic) {
            SimpleFormRow("拍摄时间") {
                valueText("开始化妆后由顾客在订单详情与摄影师预约")
            }
        } else if (includePhotography && form.shootDate.isNotEmpty() && form.shootClock.isNotEmpty()) {
            SimpleFormRow("拍摄时间") {
                valueText("${form.shootDate} ${form.shootClock}")
            }
        }
    } else {
        // Negotiate mode picks only the date, into the same shootDate field; the clock stays empty.
        SimpleFormRow("化妆日期") { shootDatePickRowWithHint(form, model) }
        if (includeCosmetic) {
            SimpleFormRow("拍摄时间") {
                valueText("开始化妆后由顾客在订单详情与摄影师预约")
            }
        }
    }

    SimpleFormRow("备注") {
        SimpleTextField(
            value = form.remark,
            onValueChange = { model.onForm("remark", it) },
            placeholder = "选填",
            singleLine = false,
            minLines = 2,
            modifier = Modifier.weight(1f),
        )
    }
    SimpleFormRow("订单金额") {
        SimpleTextField(
            value = form.amount,
            onValueChange = { model.onForm("amount", it) },
            placeholder = "￥",
            keyboardType = KeyboardType.Decimal,
            modifier = Modifier.weight(1f),
        )
    }
}
