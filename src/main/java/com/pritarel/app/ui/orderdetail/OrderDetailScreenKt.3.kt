package com.pritarel.app.ui.orderdetail

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType
import com.pritarel.app.core.AppEvents
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.util.Format

@Composable
internal fun RowScope.customerNameField(
    form: OrderDetailViewModel.EditForm,
    model: OrderDetailViewModel
) {
    // The callback is remembered per model, so recompositions pass the same lambda instance and it
    // is rebuilt only when the model changes. Each edit copies the form and replaces just this one
    // field.
    SimpleTextField(
        form.customerName,
        "顾客姓名",
        remember(model) { { v: String -> model.updateEdit { it.copy(customerName = v) } } }
    )
}

@Composable
internal fun RowScope.customerPhoneField(
    form: OrderDetailViewModel.EditForm,
    model: OrderDetailViewModel
) {
    SimpleTextField(
        form.customerPhone,
        "顾客手机号",
        remember(model) { { v: String -> model.updateEdit { it.copy(customerPhone = v) } } },
        keyboardType = KeyboardType.Number,
        maxLength = 11
    )
}

@Composable
internal fun RowScope.remarkField(
    form: OrderDetailViewModel.EditForm,
    model: OrderDetailViewModel
) {
    SimpleTextField(
        form.remark,
        "备注",
        remember(model) { { v: String -> model.updateEdit { it.copy(remark = v) } } }
    )
}

// Copies a plain-text summary of the order to the clipboard.
internal fun copyOrder(context: Context, order: OrderItem) {
    // Without an item name, the bare package name is used, so no empty parentheses appear.
    val item = if (order.packageItemName.isNotEmpty()) {
        "${order.packageName}（${order.packageItemName}）"
    } else {
        order.packageName
    }
    val text = buildString {
        appendLine("订单号：${order.orderNo}")
        appendLine("店名：${order.storeBName}")
        appendLine("时间：${Format.shootTimeText(order.shootTime)}")
        appendLine("地点：${Format.locationText(order.shootLocation)}")
        appendLine("套餐：$item")
        appendLine("顾客姓名：${order.customerName}")
        appendLine("手机号：${order.customerPhone}")
        appendLine("金额：${Format.formatMoney(order.amount)}")
        // The last line uses append rather than appendLine, so the copied text has no trailing
        // newline.
        append("备注：${order.remark}")
    }
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("order", text))
    AppEvents.toast("订单信息已复制")
}

/**
 * Reading state.value during composition subscribes the caller to later state changes.
 */
private fun uiStateValue(state: State<OrderDetailViewModel.UiState>): OrderDetailViewModel.UiState = state.value

internal fun uiState(state: State<OrderDetailViewModel.UiState>) = uiStateValue(state)
internal fun currentUiState(state: State<OrderDetailViewModel.UiState>) = uiStateValue(state)
