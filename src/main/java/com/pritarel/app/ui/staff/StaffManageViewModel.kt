/*
 * Keeps the staff review screen's state in one StateFlow and fills its list from
 * storeAApi.staff(). approve and reject each mark one id as in progress, call the matching API,
 * show a toast and then reload the list. While an action runs, actingId blocks any other action.
 * statusText turns status codes into display labels.
 */
package com.pritarel.app.ui.staff

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.StaffItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StaffManageViewModel : ViewModel() {
    private val storeAApi = ServiceLocator.storeAApi

    data class UiState(
        val list: List<StaffItem> = emptyList(),
        val loading: Boolean = true,
        // 正在处理的id，0表示无
        val actingId: Long = 0,
        // 上次拉取失败：空列表时提示失败而不是「暂无」
        val loadFailed: Boolean = false
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    fun load() {
        /**
         * loading is set before the coroutine starts so the UI reacts at once, and the finally
         * block clears it whether the fetch succeeds or fails.
         */
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            try {
                val r = storeAApi.staff()
                // loadFailed is cleared only here; on failure the previous list stays in place.
                _state.update { it.copy(list = r.list, loadFailed = false) }
            } catch (_: Exception) {
                _state.update { it.copy(loadFailed = true) }
            } finally {
                _state.update { it.copy(loading = false) }
            }
        }
    }

    fun approve(id: Long) {
        // Only one approve or reject runs at a time, so a tap while actingId is non-zero is
        // dropped.
        if (_state.value.actingId != 0L) return
        _state.update { it.copy(actingId = id) }
        viewModelScope.launch {
            try {
                storeAApi.approveStaff(id)
                AppEvents.toast("已通过")
                // load() launches its own coroutine, so actingId is reset before the reload
                // finishes.
                load()
            } catch (_: Exception) {
            } finally {
                _state.update { it.copy(actingId = 0) }
            }
        }
    }

    fun reject(id: Long) {
        // Uses the same single-action guard as approve.
        if (_state.value.actingId != 0L) return
        _state.update { it.copy(actingId = id) }
        viewModelScope.launch {
            try {
                storeAApi.rejectStaff(id)
                AppEvents.toast("已拒绝")
                load()
            } catch (_: Exception) {
            } finally {
                _state.update { it.copy(actingId = 0) }
            }
        }
    }

    /**
     * Unknown codes are passed through unchanged, so "suspended" is shown as "suspended".
     */
    fun statusText(status: String): String = when (status) {
        "pending" -> "待审核"
        "approved" -> "已通过"
        "rejected" -> "已拒绝"
        else -> status
    }
}
