/*
 * Renders the new orders for the entry given by entryUid, with a ViewModel supplying the state and
 * the shared navigator handling back and detail navigation. The screen asks the ViewModel to load
 * once, then shows a loading hint, an empty or failure hint, or a lazy list of cards. Tapping a
 * card pushes that order's detail route. Each card shows the customer name beside a status tag,
 * three label/value lines, and the order number beside the formatted amount.
 */
package com.pritarel.app.ui.neworders

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.StatusTag
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.Format

@Composable
fun ANewOrdersScreen(entryUid: Long) {
    // Putting entryUid in the key gives each entry its own ViewModel, so screens for uid 5 and uid
    // 7 never share state.
    val vm: ANewOrdersViewModel = viewModel(key = "a-new-orders-$entryUid")
    val state by vm.state.collectAsState()
    val nav = ServiceLocator.navigator

    // Keyed on Unit, load runs once when this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }

    PageScaffold(title = "新的订单", showBack = true, onBack = { nav.pop() }, scrollable = false) {
        // Loading is checked first, so an empty list during a load shows the loading hint rather
        // than the empty or failure text.
        when {
            state.loading -> EmptyHint("加载中...")
            // The failure text appears only when the list is empty; if loadFailed is set but
            // orders exist, the list is still shown.
            state.orders.isEmpty() -> EmptyHint(if (state.loadFailed) "加载失败，请稍后重试" else "暂无新的订单")
            else -> LazyColumn(Modifier.fillMaxWidth()) {
                item { Spacer(Modifier.height(rpx(12))) }
                // Keying items by order id keeps their identity stable across reloads, and
                // LazyColumn rejects duplicate keys.
                items(state.orders, key = OrderItem::id) { item ->
                    NewOrderCard(item = item) { nav.push(Route.OrderDetail(item.id)) }
                }
                item { Spacer(Modifier.height(rpx(24))) }
            }
        }
    }
}

@Composable
private fun NewOrderCard(item: OrderItem, onClick: () -> Unit) {
    // Padding is applied before clickable, so the outer margin is not part of the tap area.
    CardBox(
        modifier = Modifier
            .padding(horizontal = rpx(24), vertical = rpx(12))
            .clickable(onClick = onClick)
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                item.customerName.ifBlank { "顾客" },
                modifier = Modifier.weight(1f, fill = false),
                color = Pal.ink,
                fontSize = rpxText(30),
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.width(rpx(16)))
            StatusTag(item.status, Format.statusTextWithDispatch(item))
        }
        DetailLine("套餐", item.packageName)
        DetailLine("拍摄时间", Format.shootTimeText(item.shootTime))
        DetailLine("下单时间", Format.formatDateTime(item.createdAt))
        Row(
            Modifier.fillMaxWidth().padding(top = rpx(14)),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                item.orderNo,
                color = Pal.ink45,
                fontSize = rpxText(22)
            )
            Text(
                Format.formatMoney(item.amount),
                color = Pal.ink,
                fontSize = rpxText(28),
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

@Composable
private fun DetailLine(label: String, value: String) {
    Row(
        Modifier.fillMaxWidth().padding(top = rpx(10)),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            label, modifier = Modifier.width(rpx(140)),
            color = Pal.ink45, fontSize = rpxText(24)
        )
        Text(
            value.ifBlank { "—" },
            color = Pal.ink,
            fontSize = rpxText(24),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
