package com.pritarel.app.ui.orderdetail

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pritarel.app.ui.components.BottomSheet
import com.pritarel.app.ui.components.DatePickField
import com.pritarel.app.ui.components.SheetFooter
import com.pritarel.app.ui.components.SimpleFormRow
import com.pritarel.app.ui.components.TimePickField
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.Format

@Composable
internal fun EditSheet(model: OrderDetailViewModel, state: OrderDetailViewModel.UiState) {
    val form = state.edit
    // Dismissing and cancelling both call closeEdit. Confirm is disabled while saving so a second
    // save can't start, and saveEdit gets an empty callback.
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
        // A null order or service type becomes an empty string, so the shoot time row still shows
        // the derived value.
        if (svc != "makeup") {
            SimpleFormRow(label = "拍摄时间") {
                // For "both", the customer books the shoot time later, so nothing is derived here.
                val text = if (svc == "both") {
                    "开始化妆后由顾客在订单详情与摄影师预约"
                } else {
                    // Date and time are joined with one space, and a blank result is shown as "—".
                    val y = Format.makeupPlusHour("${form.shootDate} ${form.shootTime}")
                    (y.ifBlank { "—" }) + "（化妆后 1 小时，自动推导）"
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
            // With no packages loaded, the package picker row is left out.
            SimpleFormRow(label = "套餐") { EditSheetPackageField(state, form, model) }
        }
        // 套餐内容：多件时可改，单件时只展示
        if (form.packageItems.size > 1) {
            // An empty item list shows no content row at all.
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
