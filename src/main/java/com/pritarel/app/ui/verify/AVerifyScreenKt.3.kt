package com.pritarel.app.ui.verify

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.pritarel.app.ui.components.DatePickField
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.components.TimePickField
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.verify.AVerifyViewModel.VerifyForm
import com.pritarel.app.util.Format

// Row contents of the verify panel's form: date, time, remark and amount fields
// whose changes are written back to the view model.

@Composable internal fun RowScope.valueText(s: String) =
    Text(s, color = Pal.Ink45, fontSize = rpxText(28), modifier = Modifier.weight(1f))

/**
 * Each pick is sent to onForm under a string key naming the form field.
 */
@Composable internal fun RowScope.shootDatePickRow(f: VerifyForm, m: AVerifyViewModel) = DatePickField(f.shootDate, "请选择日期", { m.onForm("shootDate", it) })

@Composable internal fun RowScope.shootClockPickRow(f: VerifyForm, m: AVerifyViewModel) = TimePickField(f.shootClock, "请选择时间", { m.onForm("shootClock", it) })

/**
 * Date and time are joined with one space, so an unset field still sends text such as a date with
 * a trailing space. A blank result from Format.makeupPlusHour shows a dash.
 */
@Composable private fun RowScope.summaryText(f: VerifyForm) =
    Text(Format.makeupPlusHour(f.shootDate + " " + f.shootClock).ifBlank { "—" } +
        "（化妆后 1 小时，自动推导）", color = Pal.Ink45, fontSize = rpxText(28), modifier = Modifier.weight(1f))

/**
 * Writes the same "shootDate" key as shootDatePickRow. Only the placeholder differs.
 */
@Composable internal fun RowScope.shootDatePickRowWithHint(f: VerifyForm, m: AVerifyViewModel) = DatePickField(f.shootDate, "请选择日期（时间与化妆师商议）", { m.onForm("shootDate", it) })

@Composable private fun RowScope.valueTextAfterSubtitle(s: String) =
    Text(s, color = Pal.Ink45, fontSize = rpxText(28), modifier = Modifier.weight(1f))

@Composable private fun RowScope.remarkField(f: VerifyForm, m: AVerifyViewModel) =
    SimpleTextField(f.remark, "选填", { m.onForm("remark", it) }, modifier = Modifier.weight(1f))

/**
 * KeyboardType.Decimal only chooses the keyboard. The amount still reaches onForm as raw text.
 */
@Composable private fun RowScope.amountField(f: VerifyForm, m: AVerifyViewModel) =
    SimpleTextField(f.amount, "0", { m.onForm("amount", it) }, keyboardType = KeyboardType.Decimal, modifier = Modifier.weight(1f))
