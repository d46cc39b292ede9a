/*
 * Builds parts of the order detail screen: the makeup artist picker list, the action bar with its
 * copy action, and the order edit sheet. Every piece reads OrderDetailViewModel.UiState and sends
 * user actions back to the view model. Edit fields change the form through updateEdit, and the
 * sheet then redraws from state.edit. Copying turns the current order into labelled text lines,
 * puts them on the system clipboard and shows a toast.
 */
package com.pritarel.app.ui.orderdetail

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.pritarel.app.data.model.StoreAPhotographer
import com.pritarel.app.ui.nav.AppNavigator
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.components.BottomSheet
import com.pritarel.app.ui.components.DatePickField
import com.pritarel.app.ui.components.SheetFooter
import com.pritarel.app.ui.components.SimpleFormRow
import com.pritarel.app.ui.components.TimePickField
import com.pritarel.app.util.Format
import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType
import com.pritarel.app.core.AppEvents
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.SimpleTextField

/**
 * Lists makeup partners inside a column capped at 600 rpx that scrolls. The current artist is
 * marked, and tapping a row assigns that partner.
 */
@Composable
internal fun makeupPartnerSection(model: OrderDetailViewModel, state: State<OrderDetailViewModel.UiState>) {
    // 可滚动 + 限高
    Column(
        Modifier.fillMaxWidth().heightIn(max = rpx(600)).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // Loading is checked first, so an empty list that is still loading shows the loading text
        // and not the empty-list hint.
        when {
            uiState(state).makeupPartnersLoading -> Text("加载中...", color = Pal.ink45, fontSize = rpxText(26))
            uiState(state).makeupPartners.isEmpty() ->
                Text("暂无合作化妆师，请先在「合作管理 → 化妆师」中添加",
                    color = Pal.ink45, fontSize = rpxText(26), lineHeight = rpxText(39f))
            else -> uiState(state).makeupPartners.forEach { mp ->
                val isCurrent = (uiState(state).order?.makeupArtistId ?: 0L) == mp.id
                // ifBlank also catches names made only of spaces, so such a partner is shown by
                // phone number.
                val name = mp.name.ifBlank { mp.phone }
                val tag = mp.roleText
                // A partner that is not idle with todayCount 3 reads "今日 3 单".
                val busy = if (mp.idle) "空闲" else "今日 ${mp.todayCount} 单"
                val cur = if (isCurrent) " · 当前" else ""
                // For a current, idle partner the row reads like "Name（tag · 空闲） · 当前".
                Text(
                    "$name（$tag · $busy）$cur",
                    modifier = Modifier.fillMaxWidth()
                        .clickable { assignMakeup(model, mp) }
                        .padding(vertical = rpx(22)),
                    color = if (isCurrent) Pal.brand else Pal.ink65,
                    fontSize = rpxText(28),
                    fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Normal
                )
            }
        }
        // 已指派化妆师时，提供「取消指派」
        if ((uiState(state).order?.makeupArtistId ?: 0L) > 0L) {
            // A null makeupArtistId counts as 0, so the cancel row only appears when the id is
            // above zero.
            Spacer(Modifier.height(rpx(12)))
            Text(
                "取消指派", modifier = Modifier.fillMaxWidth()
                    .clickable { unassignMakeup(model) }
                    .padding(vertical = rpx(22)),
                color = Pal.danger, fontSize = rpxText(28)
            )
        }
    }
}

private fun assignMakeup(model: OrderDetailViewModel, mp: StoreAPhotographer) {
    // Sends the chosen partner's id. The cancel row below sends null through the same call.
    model.dispatchMakeup(mp.id)
}

private fun unassignMakeup(model: OrderDetailViewModel) {
    model.dispatchMakeup(null)
}

@Composable
internal fun closeMakeupPickerButton(model: OrderDetailViewModel) {
    Text("关闭", modifier = Modifier.clickable { onCloseMakeupPicker(model) }
        .padding(horizontal = rpx(20)), color = Pal.ink45, fontSize = rpxText(28))
}

private fun onCloseMakeupPicker(model: OrderDetailViewModel) {
    model.closeMakeupPicker()
}

// ── Helpers ──

internal fun popBack(navigator: AppNavigator) {
    navigator.pop()
}

@Composable
internal fun actionBarSection(
    model: OrderDetailViewModel,
    state: State<OrderDetailViewModel.UiState>,
    context: Context
) {
    // The copy callback reads the state when it is tapped, not when it is composed, so it copies
    // the order as it is at that moment.
    ActionBar(uiState(state), model) { copyCurrentOrder(state, context) }
}

private fun copyCurrentOrder(state: State<OrderDetailViewModel.UiState>, context: Context) {
    // With no loaded order nothing is copied and no toast is shown.
    uiState(state).order?.let { copyOrder(context, it) }
}

@Composable
internal fun EditSheet(model: OrderDetailViewModel, state: OrderDetailViewModel.UiState) {
    // The form is read again on each recomposition. Each field edit replaces only its own property
    // through copy.
    val form = state.edit
    BottomSheet(
        title = "修改订单",
        onDismiss = { model.closeEdit() },
        footer = {
            SheetFooter(
                cancelText = "取消",
                confirmText = if (state.saving) "保存中..." else "保存修改",
                onCancel = { model.closeEdit() },
                onConfirm = { model.saveEdit { } },
                confirmEnabled = !state.saving,
            )
        },
    ) {
        SimpleFormRow(label = "化妆日期") {
            DatePickField(value = form.shootDate, placeholder = "请选择日期", onValueChange = { v -> model.updateEdit { it.copy(shootDate = v) } })
        }
        SimpleFormRow(label = "化妆时间") {
            TimePickField(value = form.shootTime, placeholder = "请选择时间", onValueChange = { v -> model.updateEdit { it.copy(shootTime = v) } })
        }
        // 纯美妆（makeup）订单不展示拍摄时间
        val svc = state.order?.serviceType.orEmpty()
        // A missing order gives an empty service type, so the shoot time row is still shown in
        // that case.
        if (svc != "makeup") {
            SimpleFormRow(label = "拍摄时间") {
                val text = if (svc == "both") {
                    "开始化妆后由顾客在订单详情与摄影师预约"
                } else {
                    // Date and time are joined with one space before the derived shoot time is
                    // worked out. A blank result is shown as a dash.
                    val shootAt = Format.makeupPlusHour("${form.shootDate} ${form.shootTime}")
                    (shootAt.ifBlank { "—" }) + "（化妆后 1 小时，自动推导）"
                }
                Text(
                    text = text,
                    fontSize = rpxText(28),
                    color = Pal.ink45,
                    modifier = Modifier.weight(1f),
                )
            }
        }

        // 套餐
        if (state.packages.isNotEmpty()) {
            // With no packages loaded the package row is left out entirely.
            SimpleFormRow(label = "套餐") { EditSheetPackageField(state, form, model) }
        }
        // 套餐内容：多件时可改，单件时只展示
        if (form.packageItems.size > 1) {
            // An empty item list shows no package content row at all.
            SimpleFormRow(label = "套餐内容") { EditSheetPackageItemField(form, model) }
        } else if (form.packageItems.size == 1) {
            SimpleFormRow(label = "套餐内容") { EditSheetPackageItemName(form) }
        }
        // 有效期
        SimpleFormRow(label = "有效期") { EditSheetExpireRow(form, model) }
        // 顾客姓名
        SimpleFormRow(label = "顾客姓名") { customerNameField(form, model) }
        // 顾客手机号码
        SimpleFormRow(label = "顾客手机号码") { customerPhoneField(form, model) }
        // 备注
        SimpleFormRow(label = "备注") { remarkField(form, model) }
    }
}

@Composable
internal fun RowScope.customerNameField(
    form: OrderDetailViewModel.EditForm,
    model: OrderDetailViewModel
) {
    // remember(model) keeps one callback for each view model across recompositions. The callback
    // edits the form that updateEdit gives it, so no old form value is captured.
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
    // Uses a numeric keyboard and a limit of 11 characters.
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
    // With an item name the package shows as "Package（Item）". Otherwise only the package name is
    // shown.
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
        // The remark line uses append, so the copied text has no trailing newline.
        append("备注：${order.remark}")
    }
    // The cast assumes the clipboard service is returned as a ClipboardManager.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("order", text))
    // The toast appears only after the clip has been set.
    AppEvents.toast("订单信息已复制")
}

/**
 * Inside a composable this read subscribes the caller to state changes. Inside a click lambda it
 * returns the value at the time of the tap.
 */
internal fun uiState(state: State<OrderDetailViewModel.UiState>): OrderDetailViewModel.UiState = state.value
