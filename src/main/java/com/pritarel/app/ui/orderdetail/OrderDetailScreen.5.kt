package com.pritarel.app.ui.orderdetail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.pritarel.app.core.AppEvents
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.nav.AppNavigator
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily

private fun isReplyOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setReplyOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun openReply(state: MutableState<Boolean>) = setReplyOpen(state, true)

private fun submitReply(
    model: OrderDetailViewModel,
    state: MutableState<Boolean>,
    text: String,
) {
    // The panel closes before the request, so it does not wait on the result. The callback ignores
    // `ok` and toasts `msg` for both outcomes. Surrounding whitespace is trimmed before sending.
    setReplyOpen(state, false)
    model.replyReview(text.trim()) { ok, msg ->
        AppEvents.toast(msg)
    }
}

private fun closeReply(state: MutableState<Boolean>) = setReplyOpen(state, false)

internal fun confirmUnverify(
    model: OrderDetailViewModel,
    item: OrderItem?,
    navigator: AppNavigator,
    reason: String,
) {
    // Navigation runs only inside the `unverify` callback, so the verify route opens after that
    // call reports back.
    model.unverify(reason) {
        openVerify(item, navigator)
    }
}

/**
 * A null item skips navigation without any other effect.
 */
private fun openVerify(item: OrderItem?, navigator: AppNavigator) {
    if (item != null) navigator.replace(Route.AVerify(item.id))
}

internal fun onCloseUnverify(model: OrderDetailViewModel) = model.closeUnverify()

@Composable
internal fun StatusHeader(statusText: String, orderNo: String, onCopy: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Pal.heroBrush)
            .padding(horizontal = rpx(36), vertical = rpx(56)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                statusText,
                color = Pal.onBrand,
                fontSize = rpxText(44),
                fontWeight = FontWeight.SemiBold,
                fontFamily = serifFamily,
                letterSpacing = rpxText(1.76f),
            )
            Text(
                orderNo,
                modifier = Modifier.padding(top = rpx(12)),
                color = Pal.paper65,
                fontSize = rpxText(24),
            )
        }
        Box(
            modifier = Modifier
                .border(rpx(1), Pal.paper.copy(alpha = 0.5f), RoundedCornerShape(rpx(999)))
                .clickable { onCopy() }
                .padding(horizontal = rpx(28), vertical = rpx(10)),
            contentAlignment = Alignment.TopStart,
        ) {
            Text("复制订单信息", color = Pal.onBrand, fontSize = rpxText(24))
        }
    }
}
