package com.pritarel.app.ui.verify

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.BottomSheet
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

@Composable internal fun RedChip(s: String) {
    Box(Modifier.background(Pal.frozenRed.copy(alpha = 0.1f), RoundedCornerShape(999.rpx()))
        .padding(horizontal = 18.rpx(), vertical = 6.rpx())) { Text(s, color = Pal.frozenRed, fontSize = 22.rpxText()) }
}

// Bottom sheet for approving or rejecting the selected order; renders nothing without a detail.
@Composable internal fun VerifyPanel(model: AVerifyViewModel) {
    val s by model.state.collectAsState()
    // The state is read again here, so the sheet stops drawing as soon as the detail is cleared,
    // even before the caller's check recomposes.
    val item = s.detail ?: return
    val form = s.form
    BottomSheet("核验订单", onDismiss = remember(model) { { model.closePanel() } }, {
        Row(Modifier.fillMaxWidth().padding(horizontal = 24.rpx(), vertical = 20.rpx()),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Both buttons are disabled while either request runs, so only one submission can be in
        // flight.
        PrimaryButton(
            text = if (s.rejecting) "提交中..." else "不通过",
            modifier = Modifier.weight(1f).padding(horizontal = 8.rpx()),
            enabled = !s.rejecting && !s.approving,
            onClick = remember(model, item) { { model.openRejectInput(item.id) } }
        )
        PrimaryButton(
            text = if (s.approving) "提交中..." else "通过",
            modifier = Modifier.weight(1f).padding(horizontal = 8.rpx()),
            enabled = !s.approving && !s.rejecting,
            onClick = remember(model) { { model.approve() } }
        )
        }
    }) { verifyPanelLambda121(item, form, model, model.state.collectAsState()) }
}
