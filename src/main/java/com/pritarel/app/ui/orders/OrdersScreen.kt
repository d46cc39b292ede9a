/*
 * Shows the order list screen by turning the view model's state (loaded and visible orders,
 * keyword, active tab, loading flag, error) into one lazy list. The list holds a search field, a
 * sticky tab bar, error, spinner and empty placeholders, and one card per visible order. Loading
 * starts on first composition, and again on pull-to-refresh or retry; picking a tab calls load
 * with that tab's key. Tapping a card pushes a verify route or a detail route depending on its
 * status. The copy button puts a plain-text summary of the order on the clipboard and shows a
 * toast.
 */
package com.pritarel.app.ui.orders

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyState
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.SearchOrderField
import com.pritarel.app.ui.components.Segmented
import com.pritarel.app.ui.components.SegmentedStyle
import com.pritarel.app.ui.components.StatusTag
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.Format

@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun OrdersScreen() {
    val vm: OrdersViewModel = viewModel()
    val state by vm.state.collectAsState()
    val nav = ServiceLocator.navigator
    val ctx = LocalContext.current

    // Keyed on Unit, so refresh runs once each time the screen enters composition and not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.refresh() }

    PageScaffold(
        title = "全部订单",
        showBack = false,
        actions = {},
        scrollable = false
    ) {
        // Cards render visibleOrders, while the spinner and the "no orders" checks below read
        // state.orders. A keyword that filters every order away therefore never shows the "暂无订单"
        // state.
        val visibleOrders = state.visibleOrders
        val error = state.error
        // Pull-to-refresh indicator only while reloading a non-empty list
        val refreshing = state.loading && state.orders.isNotEmpty()

        // The guard skips a pull while a load is already in flight. With an empty list, refreshing
        // stays false, so only the in-list spinner shows and not two indicators at once.
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = { if (!state.loading) vm.refresh() },
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            item(key = "search") {
                SearchOrderField(
                    query = state.keyword,
                    onQueryChange = { vm.onKeywordChange(it) },
                    onClear = { vm.clearKeyword() }
                )
            }
            // stickyHeader pins the tab bar at the top while the search field and cards scroll
            // under it, which is why the screen opts into ExperimentalFoundationApi.
            stickyHeader(key = "filters") {
                // first throws NoSuchElementException when no tab matches. state.activeTab must
                // therefore always be one of the keys (the first element of each pair) in vm.tabs.
                val activeTab = vm.tabs.first { it.first == state.activeTab }
                // Each tab is a pair: the label shows the second element, and a change passes only
                // the first element to load.
                Segmented(
                    options = vm.tabs,
                    active = activeTab,
                    label = { it.second },
                    onChange = { vm.load(it.first) },
                    style = SegmentedStyle.Underline
                )
            }
            // The error card sits above every other placeholder and card, so it stays visible even
            // while old orders are still listed.
            if (error != null) {
                item(key = "load-error") {
                    CardBox(modifier = Modifier.padding(horizontal = 24.rpx, vertical = 16.rpx)) {
                        Text(
                            text = error,
                            fontSize = 26.rpxText,
                            color = Pal.danger
                        )
                        // Shown only when earlier orders are still in state, telling the user the
                        // list below is stale rather than empty.
                        if (state.orders.isNotEmpty()) {
                            Text(
                                text = "更新失败，当前显示上次加载的订单",
                                fontSize = 24.rpxText,
                                color = Pal.ink55,
                                modifier = Modifier.padding(top = 8.rpx)
                            )
                        }
                        // Disabled while loading so repeated taps cannot start overlapping
                        // refreshes; the 48dp minimum keeps the touch target usable.
                        TextButton(
                            onClick = { vm.refresh() },
                            enabled = !state.loading,
                            modifier = Modifier.heightIn(min = 48.dp)
                        ) {
                            Text("重试")
                        }
                    }
                }
            }
            // The branches are checked in order and at most one placeholder appears. Example:
            // loading with no orders gives the spinner. Not loading, no orders and no error gives
            // "暂无订单". With an error and no orders, the empty-state branch is skipped and the error
            // card speaks for itself.
            if (state.loading && state.orders.isEmpty()) {
                item(key = "loading") {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 60.rpx),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                }
            } else if (state.orders.isEmpty() && state.error == null) {
                item(key = "empty") {
                    EmptyState(
                        icon = Icons.Outlined.Inbox,
                        title = "暂无订单",
                        modifier = Modifier.padding(top = 60.rpx)
                    )
                }
            } else if (state.noMatch) {
                item(key = "no-match") {
                    EmptyState(
                        icon = Icons.Outlined.Search,
                        title = "没有匹配的订单",
                        modifier = Modifier.padding(top = 60.rpx)
                    )
                }
            }
            // Keys are order ids, so ids must be unique within visibleOrders, since LazyColumn
            // rejects duplicate keys. A status of exactly "pending_verify" routes to AVerify;
            // every other status opens OrderDetail.
            items(
                items = visibleOrders,
                key = { it.id }
            ) { o ->
                OrderCard(
                    order = o,
                    onClick = {
                        if (o.status == "pending_verify") nav.push(Route.AVerify(o.id))
                        else nav.push(Route.OrderDetail(o.id))
                    },
                    onCopy = { copyOrder(ctx, o) }
                )
            }
            // Bottom space so the last card is not flush against the screen edge.
            item(key = "footer") {
                Spacer(modifier = Modifier.height(40.rpx))
            }
        }
        }
    }
}

/**
 * The whole card is clickable for navigation. The copy box has its own clickable, which takes the
 * tap for itself, so copying does not also open the order.
 */
@Composable
private fun OrderCard(order: OrderItem, onClick: () -> Unit, onCopy: () -> Unit) {
    CardBox(
        modifier = Modifier
            .padding(horizontal = 24.rpx, vertical = 20.rpx)
            .clickable { onClick() }
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight with fill = false lets a long store name shrink and ellipsize, leaving room
            // for the status tag, without stretching a short name across the row.
            Text(
                order.storeBName,
                modifier = Modifier.weight(1f, fill = false),
                fontSize = 30.rpxText,
                fontWeight = FontWeight.SemiBold,
                color = Pal.ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false
            )
            Spacer(modifier = Modifier.width(16.rpx))
            StatusTag(status = order.status, text = Format.statusTextWithDispatch(order))
        }
        OrderRow("套餐", order.packageName)
        OrderRow("拍摄时间", Format.shootTimeText(order.shootTime))
        // trim removes the stray space when one part is blank. Example: an empty name with phone
        // "138" gives "138", not " 138"; if both are blank the value is an empty string.
        OrderRow("顾客", "${order.customerName} ${order.customerPhone}".trim())
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 18.rpx),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(Format.formatMoney(order.amount), fontSize = 28.rpxText, fontWeight = FontWeight.SemiBold, color = Pal.ink)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(order.orderNo, fontSize = 24.rpxText, color = Pal.ink45)
                // Padding before clickable sets the gap outside the tap area. The padding after
                // clickable widens the hit area around the short "复制" label.
                Box(
                    modifier = Modifier
                        .padding(start = 16.rpx)
                        .background(Color.Transparent, shape = RoundedCornerShape(20.rpx))
                        .clickable { onCopy() }
                        .padding(horizontal = 18.rpx, vertical = 4.rpx),
                    contentAlignment = Alignment.Center
                ) { Text("复制", fontSize = 24.rpxText, color = Pal.ink) }
            }
        }
    }
}

/**
 * The label column has a fixed width of 140.rpx so values line up across rows. The value takes the
 * remaining width and may wrap, and Top alignment keeps the label on its first line.
 */
@Composable
private fun OrderRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 14.rpx),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            label,
            modifier = Modifier.width(140.rpx),
            fontSize = 26.rpxText,
            color = Pal.ink45,
            lineHeight = 39f.rpxText
        )
        Text(
            value,
            fontSize = 26.rpxText,
            color = Pal.ink,
            modifier = Modifier.weight(1f),
            lineHeight = 39f.rpxText
        )
    }
}

/**
 * Builds nine labelled lines joined by "\n", so every field appears even when blank; the remark
 * line is always included. The package item is appended in full-width brackets only when
 * non-empty. Example: package "A" with item "B" gives "套餐：A（B）", and with an empty item gives
 * "套餐：A".
 */
private fun copyOrder(ctx: Context, o: OrderItem) {
    val lines = listOf(
        "订单号：${o.orderNo}",
        "店名：${o.storeBName}",
        "时间：${Format.shootTimeText(o.shootTime)}",
        "地点：${Format.locationText(o.shootLocation)}",
        "套餐：${o.packageName}${if (o.packageItemName.isNotEmpty()) "（${o.packageItemName}）" else ""}",
        "顾客姓名：${o.customerName}",
        "手机号：${o.customerPhone}",
        "金额：${Format.formatMoney(o.amount)}",
        "备注：${o.remark}"
    )
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // setPrimaryClip replaces whatever was on the clipboard. "order" is only the clip's label, not
    // part of the copied text.
    cm.setPrimaryClip(ClipData.newPlainText("order", lines.joinToString("\n")))
    // The toast is raised after the clip is set, so it confirms a copy that has already happened.
    AppEvents.toast("订单信息已复制")
}
