package com.pritarel.app.ui.verify

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.SearchOrderField

// List page of the verify screen: search, the two tabs with their counts, and the order cards.
@Composable
internal fun ColumnScope.pageContent(vm: AVerifyViewModel, state: AVerifyViewModel.UiState) {
    Column(Modifier.fillMaxWidth().weight(1f)) {
        SearchOrderField(
            query = state.keyword,
            onQueryChange = vm::onSearch,
            onClear = { vm.onSearch("") },
            placeholder = "搜索顾客姓名 / 手机号",
        )
        com.pritarel.app.ui.components.Segmented(
            options = state.tabs,
            active = state.tabs.first { it.first == state.activeTab },
            label = { "${it.second}(${if (it.first == "rejected") state.counts.rejected else state.counts.pending})" },
            style = com.pritarel.app.ui.components.SegmentedStyle.Underline,
            onChange = { vm.onTab(it.first) },
        )
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            when {
                // The loader shows only when nothing is loaded yet. A refresh over existing
                // orders keeps the list visible instead of blanking it.
                state.loading && state.orders.isEmpty() -> item(content = loadingItem)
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
                        VerifyOrderCard(order, unpassed = order.verifyStatus == "rejected") { vm.openDetail(order.id) }
                    }
                    item(content = bottomSpacerItem)
                }
            }
        }
    }
}
