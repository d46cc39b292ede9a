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
internal fun CountStepper(count: Int, onDelta: (Int) -> Unit) {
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
internal fun StepPay(state: NewOrderViewModel.UiState, model: NewOrderViewModel) {
    // Draws nothing until a package is selected.
    val pkg = state.selectedPackage ?: return
    // Order summary card
    CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(20))) {
        StepPaySummary(state, pkg)
    }
    CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(12))) {
        StepPayMethods(state, model)
    }
}
