/*
 * Holds the order list screen's state (status tab, search keyword, fetched orders) and exposes it
 * as a read-only StateFlow. load switches the tab, cancels any running fetch and starts a new one,
 * and only the newest fetch for the still-active tab may write its result or error. Keyword
 * filtering happens locally in UiState, so typing never triggers a fetch.
 */
package com.pritarel.app.ui.orders

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.data.remote.OrdersApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OrdersViewModel : ViewModel() {
    /**
     * The first of each pair is the status sent to the API; the empty string means no status
     * filter, because load passes null for blank tabs.
     */
    val tabs = listOf(
        "" to "全部",
        "pending_verify" to "待核验",
        "pending_payment" to "待支付",
        "pending_shoot" to "待拍摄",
        "completed" to "已完成",
        "cancelled" to "已取消"
    )

    data class UiState(
        val activeTab: String = "",
        val keyword: String = "",
        val orders: List<OrderItem> = emptyList(),
        val loading: Boolean = true,
        val error: String? = null
    ) {
        // A blank trimmed keyword returns every order; otherwise it is matched case-insensitively
        // against order number, customer name, phone and storeBName.
        val visibleOrders: List<OrderItem>
            get() = keyword.trim().let { query ->
                if (query.isEmpty()) {
                    orders
                } else {
                    orders.filter { order ->
                        order.orderNo.contains(query, ignoreCase = true) ||
                            order.customerName.contains(query, ignoreCase = true) ||
                            order.customerPhone.contains(query, ignoreCase = true) ||
                            order.storeBName.contains(query, ignoreCase = true)
                    }
                }
            }

        // Lets the screen tell "nothing matches the search" apart from "no orders at all".
        val noMatch: Boolean get() = keyword.isNotBlank() && orders.isNotEmpty() && visibleOrders.isEmpty()
    }

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    private val ordersApi: OrdersApi = ServiceLocator.ordersApi
    private var loadJob: Job? = null
    /**
     * Incremented by each load; a fetch compares its captured value against this to know a newer
     * load has started.
     */
    private var loadSequence = 0L

    fun load(tab: String? = null) {
        val nextTab = tab ?: _state.value.activeTab
        // Picking the tab already shown does nothing, while null (refresh) always reloads.
        if (tab != null && nextTab == _state.value.activeTab) return
        val sequence = ++loadSequence
        loadJob?.cancel()

        // Same-tab reloads keep the current orders visible, and a tab switch clears them so the
        // old tab's list never shows under the new one.
        _state.update { current ->
            current.copy(
                activeTab = nextTab,
                orders = if (nextTab == current.activeTab) current.orders else emptyList(),
                loading = true,
                error = null
            )
        }
        loadJob = viewModelScope.launch {
            try {
                val response = ordersApi.list(status = nextTab.takeIf { it.isNotBlank() }, mobileCompact = true)
                // Only apply results of the latest load for the still-active tab.
                if (sequence == loadSequence && nextTab == _state.value.activeTab) {
                    _state.update { it.copy(orders = response.list, loading = false) }
                }
            } catch (error: CancellationException) {
                // Rethrown so cancellation by a newer load or the ViewModel's scope is not shown
                // as an error.
                throw error
            } catch (error: Exception) {
                if (sequence == loadSequence && nextTab == _state.value.activeTab) {
                    _state.update { it.copy(loading = false, error = error.message?.takeIf(String::isNotBlank) ?: "订单加载失败，请重试") }
                }
            }
        }
    }

    fun onKeywordChange(value: String) {
        _state.update { it.copy(keyword = value) }
    }

    fun clearKeyword() {
        _state.update { it.copy(keyword = "") }
    }

    fun refresh() = load(null)
}
