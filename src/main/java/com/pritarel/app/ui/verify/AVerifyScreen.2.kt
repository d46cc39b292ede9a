package com.pritarel.app.ui.verify

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.hilt.navigation.compose.hiltViewModel
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.AdminPageLoading
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.CustomerLine
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PetImagesRow
import com.pritarel.app.ui.components.PetInfoLine
import com.pritarel.app.ui.components.SearchOrderField
import com.pritarel.app.ui.components.SetmealBadge
import com.pritarel.app.ui.theme.Ink0
import com.pritarel.app.ui.theme.Ink1
import com.pritarel.app.ui.theme.Ink4
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rsp

@Composable
fun AVerifyScreen(onOpenOrder: (Long) -> Unit, onOpenTab: (String) -> Unit, vm: AVerifyViewModel = hiltViewModel()) {
    val state by vm.state.collectAsState()
    PageScaffold(pageTitle = "审核通知", activeTabKey = "order", onSelectTab = onOpenTab, onOpenOrder = onOpenOrder) {
        Column(Modifier.fillMaxWidth().weight(1f)) {
            SearchOrderField(
                value = state.keyword,
                onChange = vm::onSearch,
                onClear = { vm.onSearch("") },
                placeholder = "搜索顾客姓名 / 手机号",
            )
            com.pritarel.app.ui.components.Segmented(
                tabs = state.tabs,
                selected = state.tabs.first { it.first == state.activeTab },
                label = { it.second },
                style = com.pritarel.app.ui.components.SegmentedStyle.Underline,
                onSelect = { vm.onTab(it.first) },
            )
            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                when {
                    // The loader shows only when nothing is loaded yet. A refresh over existing
                    // orders keeps the list visible instead of blanking it.
                    state.loading && state.orders.isEmpty() -> item { AdminPageLoading() }
                    state.filteredOrders.isEmpty() -> item {
                        // A blank keyword means there is no data at all, while a non-blank one
                        // means the search matched nothing, so the hints differ.
                        EmptyHint(text = if (state.keyword.isBlank()) "暂无订单" else "没有匹配的订单")
                    }
                    else -> {
                        val filteredOrders = state.filteredOrders
                        // Keying by order id keeps each card's state attached to its order when
                        // the filtered list changes. Two orders with the same id would make
                        // LazyColumn throw.
                        items(filteredOrders, key = { it.id }) { order ->
                            VerifyOrderCard(item = order, onOpen = { vm.openOrder(order) })
                        }
                        item {
                            Box(Modifier.fillMaxWidth().padding(rpx(20)), contentAlignment = Alignment.Center) {
                                Text("上拉加载更多", color = Ink4, fontSize = rsp(11))
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable private fun VerifyOrderCard(item: OrderItem, onOpen: () -> Unit) {
    // Only the exact string "rejected" counts. Any other status, including null, renders as
    // normal.
    val isRejected = item.verifyStatus == "rejected"
    val base = Modifier.padding(horizontal = rpx(24), vertical = rpx(20))
    // clickable is applied after padding, so the touch target sits inside the padding, not on it.
    val clickable = base.clickable { onOpen() }
    CardBox(
        modifier = clickable,
    ) {
    // 驳回单：淡红底
    Column(if (isRejected) Modifier.background(Color(0xFFFFF5F5)) else Modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = item.cname,
                fontSize = rsp(15),
                fontWeight = FontWeight.Bold,
                color = Ink0,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            SetmealBadge(name = item.packageName, endDate = item.packageEndDate)
        }
        Spacer(Modifier.height(rpx(8)))
        CustomerLine(
            gzhCustomerNo = item.gzhCustomerNo,
            weight = item.finalHeightWeight ?: item.initialHeightWeight,
        )
        if (item.petBreed.isNotBlank()) {
            Spacer(Modifier.height(rpx(4)))
            PetInfoLine(breed = item.petBreed, gender = item.petGender)
        }
        PetImagesRow(item.postedImageUrls)
        // The strip shows for any non-null summary, even an empty one.
        item.pendingSummary?.let { ps ->
            Spacer(Modifier.height(rpx(8)))
            // 待处理摘要：浅橙底提示条
            Row(
                modifier = Modifier.fillMaxWidth().background(Color(0xFFFFF7ED)).padding(rpx(28)),
                verticalAlignment = Alignment.Top,
            ) {
                Text("📦", fontSize = rsp(14))
                Spacer(Modifier.width(rpx(8)))
                Text(ps, fontSize = rsp(11), color = Ink1, modifier = Modifier.weight(1f))
            }
        }
    }
    }
}
