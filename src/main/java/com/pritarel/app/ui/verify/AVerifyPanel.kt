/*
 * Renders a verification order card and the bottom-sheet verify panel in Compose. VerifyOrderCard
 * summarises one OrderItem as a clickable card. VerifyPanelContent stacks cards for the customer
 * fields, the card body and optional assign, makeup and shot sections, reading section data
 * through panelState(state). The field edits shown here pass a field key string and the new text
 * to model.onForm, so the values displayed come from the VerifyForm passed in, not from local
 * state.
 */
package com.pritarel.app.ui.verify

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.DatePickField
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.components.SimpleFormRow
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.components.TimePickField
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.verify.AVerifyViewModel.VerifyForm
import com.pritarel.app.util.Format

// 核验订单卡：套餐名 + 状态胶囊、顾客与金额、拍摄时间、识别异常提示、渠道信息
@Composable internal fun VerifyOrderCard(order: OrderItem, unpassed: Boolean, onClick: () -> Unit) {
  CardBox(onClick = { onClick() }) {
    // 第一行：套餐名（左，省略）+ 状态胶囊（右）
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
      // A blank packageName falls back to onlinePackageName, so if both are blank the title is
      // empty.
      val pkgName = order.packageName.ifBlank { order.onlinePackageName }
      // weight with fill = false lets the name take only the width it needs and shrink with
      // ellipsis, so the status chip stays visible at the right.
      Text(pkgName, color = Pal.ink, fontSize = rpxText(30), fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
      Spacer(Modifier.width(rpx(16)))
      // Only these two chip labels exist here, chosen by the unpassed flag.
      if (unpassed) RedChip("未通过") else RedChip("待核验")
    }
    Spacer(Modifier.height(rpx(14)))
    // 第二行：顾客 + 电话（左）+ 价格（右）
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
      // trim removes the trailing space left when the phone is blank, e.g. name "Li" with a blank
      // phone gives "顾客：Li".
      val custInfo = "顾客：${order.customerName} ${order.customerPhone}".trim()
      // This filled weight pushes the price to the right edge, so the customer text is the part
      // that gets ellipsised, not the amount.
      Text(custInfo, color = Pal.ink45, fontSize = rpxText(24), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
      Spacer(Modifier.width(rpx(16)))
      Text(Format.formatMoney(order.amount), color = Pal.ink, fontSize = rpxText(30), fontWeight = FontWeight.SemiBold)
    }
    Spacer(Modifier.height(rpx(10)))
    // 第三行：拍摄时间
    Text("拍摄时间：${Format.shootTimeText(order.shootTime)}", color = Pal.ink45, fontSize = rpxText(24))
    // aiMismatch>0：识别异常提示
    if (order.aiMismatch > 0) {
      // The spacer sits inside the branch so no extra gap appears when there is no warning.
      Spacer(Modifier.height(rpx(10)))
      Text("识别异常，注意仔细核对！", color = Pal.frozenRed, fontSize = rpxText(24), fontWeight = FontWeight.SemiBold)
    }
    // 第四行（按需）：渠道 · 套餐名 · 团购价 — 仅渠道非空才显示
    if (order.onlineChannel.isNotBlank()) {
      // The known channel codes get display labels, and any other code is shown as it is.
      val chLabel = when (order.onlineChannel) { "douyin" -> "抖音"; "meituan" -> "美团"; "other" -> "其他"; else -> order.onlineChannel }
      // listOfNotNull drops a blank package name (via takeIf) and a null price, e.g. channel
      // "meituan" with neither gives just "渠道：美团" with no dangling separators.
      val parts = listOfNotNull(
        "渠道：$chLabel",
        order.onlinePackageName.takeIf { it.isNotBlank() },
        order.onlinePrice?.let { "团购价 ${Format.formatMoney(it)}" },
      )
      Text(parts.joinToString(" · "), color = Pal.ink45, fontSize = rpxText(24), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
  }
}

// Bottom-sheet content of the verify panel.
@Composable
fun ColumnScope.VerifyPanelContent(
    item: OrderItem,
    form: AVerifyViewModel.VerifyForm,
    model: AVerifyViewModel,
    state: State<AVerifyViewModel.UiState>,
) {
    // The warning card uses the same aiMismatch > 0 test as the order card's hint.
    if (item.aiMismatch > 0) {
        CardBox(Modifier.padding(rpx(24), rpx(12))) {
            suspiciousWarning()
        }
    }

    CardBox(Modifier.padding(rpx(24), rpx(12))) {
        InnerTitle("顾客信息（可修正）")
        SimpleFormRow("姓名", true) {
            // remember keyed on model hands SimpleTextField the same lambda on each recomposition,
            // and builds a new one only when model changes.
            val cb = remember(model) { { v: String -> model.onForm("customerName", v) } }
            SimpleTextField(form.customerName, "顾客姓名", cb, modifier = Modifier.weight(1f))
        }
        SimpleFormRow("手机号", true) {
            val cb = remember(model) { { v: String -> model.onForm("customerPhone", v) } }
            SimpleTextField(
                form.customerPhone,
                "顾客手机号",
                cb,
                keyboardType = KeyboardType.Phone,
                modifier = Modifier.weight(1f),
            )
        }
        SimpleFormRow("微信号", false) {
            val cb = remember(model) { { v: String -> model.onForm("customerWechat", v) } }
            SimpleTextField(form.customerWechat, "选填", cb, modifier = Modifier.weight(1f))
        }
        SimpleFormRow("备用手机号", false) { CustomerBackupPhoneField(form, model) }
    }

    CardBox(Modifier.padding(rpx(24), rpx(12))) { CardBody(item, form, model) }

    // The assign card is omitted entirely when there are no assign options.
    if (panelState(state).assignOptions.isNotEmpty()) {
        CardBox(Modifier.padding(rpx(24), rpx(12))) { assignSection(model, state) }
    }

    // The makeup card is shown only with more than one option, so a single option hides it.
    if (panelState(state).makeupOptions.size > 1) {
        // getOrNull turns an out-of-range makeupIndex into null instead of throwing.
        val selectedMakeup = panelState(state).makeupOptions.getOrNull(panelState(state).makeupIndex)
        // A null selection or an id ≤ 0 counts as not a real makeup artist, e.g. id 0 draws the
        // danger border and id 5 draws the teal border.
        val isRealMakeup = (selectedMakeup?.id ?: 0L) > 0L
        CardBox(
            Modifier.padding(rpx(24), rpx(12)).border(
                rpx(2),
                if (isRealMakeup) Pal.teal else Pal.danger,
                RoundedCornerShape(rpx(24)),
            ),
        ) {
            makeupSection(model, isRealMakeup, state)
        }
    }

    if (panelState(state).shots.isNotEmpty()) {
        CardBox(Modifier.padding(rpx(24), rpx(12))) { ShotRows(state, model) }
    }

    Spacer(Modifier.height(rpx(24)))
}

// Row contents of the verify panel's form: date, time, remark and amount fields
// whose changes are written back to the view model.

@Composable internal fun RowScope.valueText(s: String) =
    Text(s, color = Pal.ink45, fontSize = rpxText(28), modifier = Modifier.weight(1f))

/**
 * Date picks are written under the "shootDate" key.
 */
@Composable internal fun RowScope.shootDatePickRow(f: VerifyForm, m: AVerifyViewModel) = DatePickField(f.shootDate, "请选择日期", { m.onForm("shootDate", it) })

@Composable internal fun RowScope.shootClockPickRow(f: VerifyForm, m: AVerifyViewModel) = TimePickField(f.shootClock, "请选择时间", { m.onForm("shootClock", it) })

/**
 * Date and clock are joined with one space before makeupPlusHour, and a blank result is shown as
 * "—".
 */
@Composable private fun RowScope.summaryText(f: VerifyForm) =
    Text(Format.makeupPlusHour(f.shootDate + " " + f.shootClock).ifBlank { "—" } +
        "（化妆后 1 小时，自动推导）", color = Pal.ink45, fontSize = rpxText(28), modifier = Modifier.weight(1f))

/**
 * This row writes the same "shootDate" key as shootDatePickRow, and only its placeholder differs.
 */
@Composable internal fun RowScope.shootDatePickRowWithHint(f: VerifyForm, m: AVerifyViewModel) = DatePickField(f.shootDate, "请选择日期（时间与化妆师商议）", { m.onForm("shootDate", it) })

@Composable private fun RowScope.valueTextAfterSubtitle(s: String) =
    Text(s, color = Pal.ink45, fontSize = rpxText(28), modifier = Modifier.weight(1f))

@Composable private fun RowScope.remarkField(f: VerifyForm, m: AVerifyViewModel) =
    SimpleTextField(f.remark, "选填", { m.onForm("remark", it) }, modifier = Modifier.weight(1f))

/**
 * The amount goes to onForm as raw text; the decimal keyboard only shapes input, and no parsing
 * happens here.
 */
@Composable private fun RowScope.amountField(f: VerifyForm, m: AVerifyViewModel) =
    SimpleTextField(f.amount, "0", { m.onForm("amount", it) }, keyboardType = KeyboardType.Decimal, modifier = Modifier.weight(1f))
