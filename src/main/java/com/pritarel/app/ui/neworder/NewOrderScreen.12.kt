package com.pritarel.app.ui.neworder

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.pritarel.app.data.model.PackageDto
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

/**
 * Stateless: the caller owns count and applies each ±1 delta. The bounds hold only if count starts
 * within 1..10.
 */
@Composable
private fun CountStepper(count: Int, onDelta: (Int) -> Unit) {
    // The buttons are disabled and greyed out at the bounds 1 and 10.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(rpx(56)).clip(RoundedCornerShape(rpx(10))).border(rpx(2), Pal.Ink14, RoundedCornerShape(rpx(10)))
                .clickable(enabled = count > 1) { onDelta(-1) }, contentAlignment = Alignment.Center
        ) { Text("−", color = if (count > 1) Pal.Ink else Pal.Ink30, fontSize = rpxText(30)) }
        // A fixed width keeps the + button from shifting when the count grows from one digit to
        // two.
        Box(Modifier.width(rpx(80)), contentAlignment = Alignment.Center) {
            Text("$count", color = Pal.Ink, fontSize = rpxText(30))
        }
        Box(
            Modifier.size(rpx(56)).clip(RoundedCornerShape(rpx(10))).border(rpx(2), Pal.Ink14, RoundedCornerShape(rpx(10)))
                .clickable(enabled = count < 10) { onDelta(1) }, contentAlignment = Alignment.Center
        ) { Text("＋", color = if (count < 10) Pal.Ink else Pal.Ink30, fontSize = rpxText(30)) }
    }
}

@Composable
private fun StepPay(state: NewOrderViewModel.UiState, model: NewOrderViewModel) {
    // Draws nothing until a package is selected.
    val pkg = state.selectedPackage ?: return
    // Order summary card
    CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(20))) {
        Text("訂單摘要", color = Pal.Green, fontSize = rpxText(28))
        Div(Modifier.padding(vertical = rpx(14)))
        SumRow("套餐", pkg.name)
        SumRow("數量", "${state.qty}")
        SumRow("單價", "${pkg.unit} / 張")
        Div(Modifier.padding(vertical = rpx(14)))
        // The first $ is a literal currency sign. The total always shows two decimals, e.g. 12.5
        // becomes "$12.50". The separator follows the default locale.
        SumRow("總計", "$${"%.2f".format(state.total)}", boldWhite = true)
    }
    CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(12))) {
        Text("付款方式", color = Pal.Ink, fontSize = rpxText(28))
        Row(
            Modifier.padding(top = rpx(16)).clip(RoundedCornerShape(rpx(12))).background(Pal.Ink04).padding(rpx(20)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("💳", fontSize = rpxText(36)); Spacer(Modifier.size(rpx(14)))
            Column { Text("帳戶餘額", color = Pal.Ink, fontSize = rpxText(26)); Text("將從您的餘額中扣款", color = Pal.Ink60, fontSize = rpxText(20)) }
        }
        // The label uses the same total format as the summary, so the two amounts always match.
        SubmitButton(text = "確認訂單 · $${"%.2f".format(state.total)}", onClick = { model.placeOrder() }, loading = state.submitting)
    }
}
