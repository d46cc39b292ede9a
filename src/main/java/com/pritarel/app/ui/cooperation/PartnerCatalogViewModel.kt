/*
 * Keeps the state of a partner catalog for one profession: keyword, fetched list, loading and
 * failure flags, and the invite in flight. bindProfession and search go through load, which keeps
 * only the newest answer. invite sends one invitation at a time and drops that entry on success.
 */
package com.pritarel.app.ui.cooperation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.PhotographerCatalogItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PartnerCatalogViewModel : ViewModel() {

    /**
     * invitingId of 0 means no invite is running. loading starts true, so the first bindProfession
     * call always loads, even for the default profession.
     */
    data class UiState(
        val profession: String = "makeup",
        val professionText: String = "化妆师",
        val keyword: String = "",
        val loading: Boolean = true,
        val list: List<PhotographerCatalogItem> = emptyList(),
        val invitingId: Long = 0,
        val loadFailed: Boolean = false
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    /**
     * Each load takes the next number, and only the request holding the latest number may write
     * its result.
     */
    private var loadSequence = 0L

    /** 绑定职业并重新加载列表；职业相同且已加载完成时不重复加载 */
    fun bindProfession(profession: String) {
        // A reload happens on a profession change or while a load is still marked running.
        // Rebinding the same profession after a finished load keeps the list and the typed
        // keyword.
        if (_state.value.profession != profession || _state.value.loading) {
            _state.update {
                it.copy(
                    profession = profession,
                    professionText = if (profession == "makeup") "化妆师" else "摄影师",
                    keyword = "",
                    loading = true
                )
            }
            load()
        }
    }

    fun onKeyword(v: String) { _state.update { it.copy(keyword = v) } }

    fun search() = load()

    fun load() {
        // Profession and keyword are read here, before the request starts, so later edits don't
        // change it. Only the latest request's answer is shown; an older one that answers late is dropped.
        val s = _state.value
        val sequence = ++loadSequence
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            try {
                val response = ServiceLocator.storeAApi.photographerCatalog(s.profession, s.keyword)
                // If a second search starts before the first answers, the counter becomes 2, so
                // the late first response carrying 1 is ignored.
                if (sequence == loadSequence) _state.update { it.copy(loading = false, list = response.list, loadFailed = false) }
            } catch (e: Exception) {
                // The previous list stays shown on failure, and an empty one says the load failed.
                if (sequence == loadSequence) _state.update { it.copy(loading = false, loadFailed = true) }
            }
        }
    }

    /** 邀请对方合作，同一时间只处理一个邀请 */
    fun invite(id: Long) {
        // While an invite is pending, calls return at once until the finally block clears
        // invitingId.
        if (_state.value.invitingId != 0L) return
        _state.update { it.copy(invitingId = id) }
        viewModelScope.launch {
            try {
                ServiceLocator.storeAApi.invitePhotographer(id)
                AppEvents.toast("已邀请，等待对方在逐梦者端确认")
                // 已邀请的从列表移除
                _state.update { st ->
                    st.copy(list = st.list.filterNot { r -> r.id == id })
                }
            } catch (e: Exception) {
                // 失败时只恢复邀请状态
            } finally {
                // Runs after success and failure alike, so the next invite can start.
                _state.update { it.copy(invitingId = 0) }
            }
        }
    }
}
