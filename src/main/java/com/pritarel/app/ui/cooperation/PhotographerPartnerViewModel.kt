/*
 * Keeps one StateFlow for this screen: the partner photographers of the selected profession, their
 * counts and store limit, pending join applications and outgoing invites. load() reads the
 * profession when it is called and fetches partners, then applications, then invites; it replaces
 * the lists only if the first two calls succeed. Each action (invite, cancel, role toggle, remove,
 * review) calls the API, shows a toast and then calls load() to refresh. Failures in these actions
 * are caught and show nothing.
 */
package com.pritarel.app.ui.cooperation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.CoopInvite
import com.pritarel.app.data.model.StoreAPhotographer
import com.pritarel.app.data.model.StoreAPhotographerApplication
import com.pritarel.app.data.model.StoreAProfessionCounts

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 合作摄影面板 + 加入申请审核。 */
class PhotographerPartnerViewModel : ViewModel() {

    /**
     * loading starts true, so a loading state shows until the first load finishes;
     * cancellingInviteId 0 means no cancel is in flight; a non-null removeConfirm holds the
     * photographer whose removal is being confirmed.
     */
    data class UiState(
        val loading: Boolean = true,
        val profession: String = "makeup",
        val photographers: List<StoreAPhotographer> = emptyList(),
        val counts: StoreAProfessionCounts = StoreAProfessionCounts(),
        val maxStores: Int = 3,
        val applications: List<StoreAPhotographerApplication> = emptyList(),
        val invites: List<CoopInvite> = emptyList(),
        val cancellingInviteId: Long = 0L,
        val showAddInput: Boolean = false,
        val removeConfirm: StoreAPhotographer? = null
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /** 页面显示时调用 */
    fun onShow() = load()

    fun switchProfession(profession: String) {
        /**
         * Selecting the current profession again returns here and skips a fetch that would change
         * nothing.
         */
        if (_state.value.profession == profession) return
        _state.update { it.copy(profession = profession) }
        load()
    }

    fun load() {
        // The profession is read before launch; switchProfession updates state first, so this
        // reads the new value.
        val p = _state.value.profession
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            try {
                // The calls run one after another; if either of these two throws, the catch keeps
                // the old lists and only clears loading.
                val resp = ServiceLocator.storeAApi.partnerPhotographers(p)
                val apps = ServiceLocator.storeAApi.photographerApplications()
                // 邀请列表获取失败时按空列表处理
                val inv = runCatching { ServiceLocator.storeAApi.photographerInvites() }.getOrNull()
                _state.update {
                    it.copy(loading = false, photographers = resp.list, counts = resp.counts,
                        maxStores = resp.maxStores, applications = apps.list,
                        invites = inv?.list ?: emptyList())
                }
            } catch (_: Exception) { _state.update { it.copy(loading = false) } }
        }
    }

    fun openAddInput() = _state.update { it.copy(showAddInput = true) }
    fun closeAddInput() = _state.update { it.copy(showAddInput = false) }

    /** 发起邀请（先校验手机号，关闭输入框，再请求后端）。 */
    fun add(phoneRaw: String) {
        val phone = phoneRaw.trim()
        // The number must be 11 digits starting with 1: " 13800000000 " passes after trim, "12345"
        // gets a toast and the input stays open.
        if (!phone.matches(Regex("^1\\d{10}$"))) { AppEvents.toast("手机号格式不正确"); return }
        val prof = _state.value.profession
        // The input closes before the request, so a failed request gives no feedback.
        closeAddInput()
        viewModelScope.launch {
            try { ServiceLocator.storeAApi.addPartnerPhotographer(phone, prof); AppEvents.toast("邀请已发送，等待对方确认"); load() } catch (_: Exception) {}
        }
    }

    /** 撤回待确认的邀请。 */
    fun cancelInvite(id: Long) {
        // Only one cancel runs at a time: taps while a request is pending are ignored, and finally
        // clears the marker on success or failure.
        if (_state.value.cancellingInviteId != 0L) return
        _state.update { it.copy(cancellingInviteId = id) }
        viewModelScope.launch {
            try { ServiceLocator.storeAApi.cancelPhotographerInvite(id); AppEvents.toast("邀请已撤回"); load() } catch (_: Exception) {}
            finally { _state.update { it.copy(cancellingInviteId = 0L) } }
        }
    }

    fun setRole(p: StoreAPhotographer) {
        // Any role other than "resident" becomes "resident": "parttime" becomes "resident", and
        // "resident" becomes "parttime".
        val next = if (p.role == "resident") "parttime" else "resident"
        viewModelScope.launch {
            try { ServiceLocator.storeAApi.setPartnerPhotographerRole(p.id, next); AppEvents.toast(if (next == "resident") "已设为驻店" else "已设为兼职"); load() } catch (_: Exception) {}
        }
    }

    fun askRemove(p: StoreAPhotographer) = _state.update { it.copy(removeConfirm = p) }
    fun closeRemoveConfirm() = _state.update { it.copy(removeConfirm = null) }
    /**
     * This does not clear removeConfirm; closing the dialog is left to closeRemoveConfirm.
     */
    fun remove(id: Long) {
        viewModelScope.launch {
            try { ServiceLocator.storeAApi.removePartnerPhotographer(id); AppEvents.toast("已解除"); load() } catch (_: Exception) {}
        }
    }

    fun review(id: Long, approve: Boolean) {
        viewModelScope.launch {
            try { ServiceLocator.storeAApi.reviewPhotographerApplication(id, approve); AppEvents.toast(if (approve) "已通过" else "已拒绝"); load() } catch (_: Exception) {}
        }
    }
}
