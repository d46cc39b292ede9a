package com.pritarel.app.ui.cooperation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.CatalogStore
import com.pritarel.app.data.model.CooperationItem
import com.pritarel.app.data.remote.CatalogApi
import com.pritarel.app.data.remote.StoreAApi
import com.pritarel.app.util.Format
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the cooperation screen state in one StateFlow and rebuilds the find list whenever a load
 * finishes or the keyword changes.
 */
class CooperationViewModel : ViewModel() {

    private val storeAApi = ServiceLocator.storeAApi
    private val catalogApi = ServiceLocator.catalogApi

    data class UiState(
        val activeTab: String = "find",
        val allStores: List<CatalogStore> = emptyList(),
        val coopList: List<CooperationItem> = emptyList(),
        val findList: List<CatalogStore> = emptyList(),     // 未合作的摄影店
        val acceptedList: List<CooperationItem> = emptyList(),
        val pendingList: List<CooperationItem> = emptyList(),
        val keyword: String = "",
        val applyingStoreId: Long = 0,
        val removingId: Long = 0,
        // 合作记录已拉到：此前找合作列表为空，以免把已合作或申请中的店再列出来
        val coopsLoaded: Boolean = false,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Both loads run at once and may finish in any order; each one reapplies the find filter, so
     * the list is correct whichever arrives last.
     */
    fun onShow() {
        loadCoops()
        loadFindStores()
    }

    fun switchTab(tab: String) {
        // Reselecting the current tab does nothing, so no equal state is emitted.
        if (tab == _state.value.activeTab) return
        _state.update { it.copy(activeTab = tab) }
    }

    private fun loadCoops() {
        viewModelScope.launch {
            runCatching { storeAApi.cooperations() }.onSuccess {
                val list = it.list
                val accepted = list.filter { c -> c.status == "accepted" }
                // Any status other than "accepted" counts as pending, so statuses accepted,
                // pending and rejected give one accepted item and two pending ones.
                val pending = list.filter { c -> c.status != "accepted" }
                // coopsLoaded is set only here, on success; if this load fails, the find list
                // stays empty.
                _state.update { s -> s.copy(coopList = list, acceptedList = accepted, pendingList = pending, coopsLoaded = true) }
                applyFindFilter()
            }.onFailure {
                AppEvents.toast("加载合作记录失败")
            }
        }
    }

    private fun loadFindStores() {
        viewModelScope.launch {
            runCatching { catalogApi.list(photoOnly = true) }.onSuccess {
                _state.update { s -> s.copy(allStores = it.list) }
                applyFindFilter()
            }.onFailure {
                AppEvents.toast("加载摄影店列表失败")
            }
        }
    }

    private fun applyFindFilter() {
        val s = _state.value
        // A store with any cooperation record, pending or accepted, is hidden from the find list; until
        // the records have loaded no store is listed.
        val coopIds = s.coopList.map { it.storeBId }.toSet()
        // Matching is a case-insensitive substring search over name, address, phone and contact
        // name joined by spaces, so "  ABC " matches "abc studio".
        val kw = s.keyword.trim().lowercase()
        val list = s.allStores.filter { store ->
            if (!s.coopsLoaded || store.id in coopIds) return@filter false
            // A blank keyword, or one made only of spaces, keeps every store that has no
            // cooperation record.
            if (kw.isEmpty()) return@filter true
            (store.name + " " + store.address + " " + store.phone + " " + store.contactName)
                .lowercase().contains(kw)
        }
        _state.update { it.copy(findList = list) }
    }

    fun onKeywordChange(v: String) {
        // The filter runs on every keystroke, not only on onSearch.
        _state.update { it.copy(keyword = v) }
        applyFindFilter()
    }

    fun onSearch() = applyFindFilter()

    fun apply(storeBId: Long) {
        // A nonzero id means an application is in flight, so taps made meanwhile are ignored.
        if (_state.value.applyingStoreId != 0L) return
        _state.update { it.copy(applyingStoreId = storeBId) }
        viewModelScope.launch {
            runCatching { storeAApi.applyCooperation(storeBId) }
                .onSuccess {
                    AppEvents.toast("合作申请已提交")
                    // The reload drops the store just applied to out of the find list through the
                    // filter.
                    loadCoops()
                }
                .onFailure { AppEvents.toast("申请失败，请重试") }
            // runCatching does not rethrow, so this runs after success or failure and frees the
            // apply button either way.
            _state.update { it.copy(applyingStoreId = 0) }
        }
    }

    fun remove(id: Long) {
        // removingId marks the row being removed and returns to 0 once the call ends.
        _state.update { it.copy(removingId = id) }
        viewModelScope.launch {
            runCatching { storeAApi.removeCooperation(id) }.onSuccess {
                AppEvents.toast("已解除")
                loadCoops()
            }
            _state.update { it.copy(removingId = 0) }
        }
    }

    fun coopStatusText(status: String) = Format.coopStatusText(status)
}
