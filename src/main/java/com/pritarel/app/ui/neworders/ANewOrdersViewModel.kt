/*
 * Gathers orders in three pending statuses, drops those whose shoot date is today, and publishes
 * them newest first. load starts a coroutine in the view model scope and only writes the state
 * after all three requests succeed. Any exception keeps the old orders and sets loadFailed.
 */
package com.pritarel.app.ui.neworders

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.util.Format
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ANewOrdersViewModel : ViewModel() {

    /**
     * loading starts true and is cleared only when load finishes. load never sets it back to true.
     */
    data class UiState(val loading: Boolean = true, val orders: List<OrderItem> = emptyList(), val loadFailed: Boolean = false)

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    fun load() {
        viewModelScope.launch {
            try {
                // Only the first ten characters of shootTime are compared to this string, so an
                // order is dropped only when that prefix matches exactly.
                val today = Format.todayStr()
                val orders = mutableListOf<OrderItem>()
                // The statuses are fetched one after another. One failed request abandons the
                // whole load, so a partial list is never shown.
                for (status in listOf("pending_payment", "pending_verify", "pending_dispatch")) {
                    orders.addAll(ServiceLocator.ordersApi.list(status, all = true).list)
                }
                // Keep pending orders whose shoot date is not today, newest first
                _state.update { current ->
                    current.copy(
                        loading = false,
                        loadFailed = false,
                        orders = orders
                            .filter { it.shootTime.take(10) != today }
                            .sortedByDescending { it.createdAt },
                    )
                }
            } catch (e: Exception) {
                // On failure orders keep their previous value, empty on first load, and the failure
                // is kept for the empty hint.
                _state.update { it.copy(loading = false, loadFailed = true) }
            }
        }
    }
}
