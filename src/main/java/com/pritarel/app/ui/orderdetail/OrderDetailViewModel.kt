/*
 * Holds the state for one order's detail screen in a single MutableStateFlow of UiState that the
 * UI reads through state, and runs every action on that order. bind must store a nonzero id before
 * loadDetail or any action, because each call sends the stored orderId. Most actions set their own
 * busy flag, call storeAApi in viewModelScope and clear the flag in finally. After most successes
 * they call loadDetail again, so the screen shows the order as the server now has it. Editing
 * copies the order into an EditForm, lets the UI change it through updateEdit and the select
 * helpers, then saveEdit validates it and sends only the package fields that changed.
 */
package com.pritarel.app.ui.orderdetail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.core.decode
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.data.model.PackageDto
import com.pritarel.app.data.model.PhotographerDto
import com.pritarel.app.data.model.ReviewDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray

/** 单笔订单详情：详情 + 套餐/摄影师/评价/照片 聚合，及派单、修改、状态操作等。 */
class OrderDetailViewModel : ViewModel() {
    /**
     * Immutable snapshot replaced whole through copy inside _state.update, so coroutines that
     * finish at different times each change only their own fields. loading starts true, so the
     * screen stays in its loading state until the first loadDetail ends, whether or not it
     * succeeds.
     */
    data class UiState(
        val cdEnabled: Boolean = true,
        val loading: Boolean = true,
        val order: OrderItem? = null,
        val packageInfo: PackageDto? = null,
        val photographer: PhotographerDto? = null,
        val review: ReviewDto? = null,
        val storeBName: String = "",
        val photos: List<String> = emptyList(),
        val packages: List<PackageDto> = emptyList(),
        val editing: Boolean = false,
        val edit: EditForm = EditForm(),
        val paying: Boolean = false,
        val cancelling: Boolean = false,
        val saving: Boolean = false,
        val reshooting: Boolean = false,
        val unverifying: Boolean = false,
        val showUnverify: Boolean = false,
        val partners: List<com.pritarel.app.data.model.StoreAPhotographer> = emptyList(),
        val partnersLoading: Boolean = false,
        val showDispatchPicker: Boolean = false,
        val dispatching: Boolean = false,
        val completing: Boolean = false,
        // 化妆师指派
        val makeupPartners: List<com.pritarel.app.data.model.StoreAPhotographer> = emptyList(),
        val makeupPartnersLoading: Boolean = false,
        val showMakeupPicker: Boolean = false,
        val dispatchingMakeup: Boolean = false,
    ) {
        /** 待排单且已核验通过时可撤回核验 */
        val canUnverify: Boolean
            get() = order != null &&
                order.status == "pending_dispatch" &&
                order.verifyStatus == "approved"

        /** 化妆/组合订单在待排单/待摄影/已到达/摄中(未完成化妆) 时可「指派化妆师」 */
        val canDispatchMakeup: Boolean
            get() {
                // Without a loaded order no makeup action is offered.
                val o = order ?: return false
                val makeup = o.serviceType == "makeup" || o.serviceType == "both"
                val st = o.status
                // An empty makeupDoneAt means makeup is not finished, and it only matters in the
                // shooting status: a both order in shooting with makeupDoneAt empty gives true,
                // but once makeupDoneAt is set the same order gives false.
                val makeupNotDone = o.makeupDoneAt.isEmpty()
                return makeup && (st == "pending_dispatch" || st == "pending_shoot" ||
                    st == "arrived" || (st == "shooting" && makeupNotDone))
            }
    }

    /**
     * Draft of the editable order fields, kept as strings so the UI can bind them directly; ids
     * stay as text until saveEdit parses them to Long, and the index fields hold picker positions
     * in UiState.packages and packageItems.
     */
    data class EditForm(
        val shootDate: String = "",
        val shootTime: String = "",
        val packageId: String = "",
        val packageName: String = "",
        val packageIndex: Int = 0,
        val packageItems: List<com.pritarel.app.data.model.PackageItemDto> = emptyList(),
        val packageItemId: String = "",
        val packageItemName: String = "",
        val packageItemIndex: Int = 0,
        val expireDate: String = "",
        val expireTime: String = "",
        val customerName: String = "",
        val customerPhone: String = "",
        val remark: String = "",
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Zero means not bound; loadDetail returns early on it, while the action methods send it as it
     * is.
     */
    private var orderId: Long = 0L
    private val ordersApi = ServiceLocator.ordersApi
    private val storeAApi = ServiceLocator.storeAApi

    /**
     * Only stores the id and loads nothing; loadDetail must be called afterwards.
     */
    fun bind(id: Long) { orderId = id }

    /**
     * Fetches the order and decodes its loosely typed parts one by one, so a part that fails to
     * decode becomes null or is dropped instead of failing the whole load.
     */
    fun loadDetail() {
        if (orderId == 0L) return
        viewModelScope.launch {
            try {
                val d = ordersApi.detail(orderId)
                val o = d.order
                // 化妆/组合/已指定化妆师 → 拉化妆师列表供「指派化妆师」
                if ((o.makeupArtistId ?: 0L) > 0 || o.serviceType == "makeup" || o.serviceType == "both") {
                    // Started here so the makeup picker list is ready before the user opens it;
                    // the loading guard in loadMakeupPartners stops repeated reloads from stacking
                    // requests.
                    loadMakeupPartners()
                }
                // Anything that is not a JSON array gives an empty list, and each element that
                // does not decode as ReviewDto is skipped.
                val reviews = (d.reviews as? JsonArray)?.mapNotNull {
                    runCatching { decode(it, ReviewDto.serializer()) }.getOrNull()
                } ?: emptyList()
                // Prefers the review whose targetType is A and otherwise takes the first one; with
                // no reviews, review becomes null.
                val rev = reviews.firstOrNull { it.targetType == "A" } ?: reviews.firstOrNull()
                val pkg = d.packageInfo?.let { runCatching { decode(it, PackageDto.serializer()) }.getOrNull() }
                val pho = d.photographer?.let { runCatching { decode(it, PhotographerDto.serializer()) }.getOrNull() }
                // toString on a JSON string primitive keeps its quotes, so trim removes them; when
                // storeB is not an object or has no name, the name already on the order is used.
                val storeBName = (d.storeB as? kotlinx.serialization.json.JsonObject)
                    ?.get("name")?.toString()?.trim('"') ?: o.storeBName
                _state.update {
                    it.copy(
                        loading = false, order = o, packageInfo = pkg, photographer = pho,
                        review = rev, storeBName = storeBName, photos = d.photos,
                    )
                }
            } catch (_: Exception) {
                // On failure only loading is cleared, so an order loaded earlier stays on screen.
                _state.update { it.copy(loading = false) }
            }
        }
    }

    // ---- 机构内摄影指派 ----
    fun loadPartners() {
        // Stops a second request from starting while one is in flight, since openDispatchPicker
        // can be called again before the first finishes.
        if (_state.value.partnersLoading) return
        _state.update { it.copy(partnersLoading = true) }
        viewModelScope.launch {
            try {
                val res = storeAApi.partnerPhotographers()
                _state.update {
                    it.copy(
                        partners = res.list.filter { p -> p.role == "resident" },
                        partnersLoading = false,
                    )
                }
            } catch (_: Exception) {
                _state.update { it.copy(partnersLoading = false) }
            }
        }
    }

    fun openDispatchPicker() {
        _state.update { it.copy(showDispatchPicker = true) }
        loadPartners()
    }

    fun closeDispatchPicker() { _state.update { it.copy(showDispatchPicker = false) } }

    /**
     * The dispatching flag blocks double taps and lets the UI show progress; finally clears it
     * whether the call succeeds or throws.
     */
    fun dispatch(photographerId: Long) {
        if (_state.value.dispatching) return
        _state.update { it.copy(dispatching = true) }
        viewModelScope.launch {
            try {
                storeAApi.dispatchOrder(orderId, photographerId)
                com.pritarel.app.core.AppEvents.toast("已派单")
                // The picker closes only on success, so after a failure the user can pick again.
                closeDispatchPicker()
                // Reloads instead of patching locally, so the status and photographer come from
                // the server.
                loadDetail()
            } catch (_: Exception) {
            } finally {
                _state.update { it.copy(dispatching = false) }
            }
        }
    }

    // ---- 指派化妆师（makeupArtistId=null 取消指派）----
    fun loadMakeupPartners() {
        if (_state.value.makeupPartnersLoading) return
        _state.update { it.copy(makeupPartnersLoading = true) }
        viewModelScope.launch {
            try {
                // Unlike loadPartners, this list is kept whole, with no filter on role.
                val res = storeAApi.partnerPhotographers("makeup")
                _state.update { it.copy(makeupPartners = res.list, makeupPartnersLoading = false) }
            } catch (_: Exception) { _state.update { it.copy(makeupPartnersLoading = false) } }
        }
    }

    fun openMakeupPicker() { _state.update { it.copy(showMakeupPicker = true) }; loadMakeupPartners() }
    fun closeMakeupPicker() { _state.update { it.copy(showMakeupPicker = false) } }

    /**
     * A null id is sent as it is and clears the assigned makeup artist, and the toast text changes
     * to match.
     */
    fun dispatchMakeup(makeupArtistId: Long?) {
        if (_state.value.dispatchingMakeup) return
        _state.update { it.copy(dispatchingMakeup = true) }
        viewModelScope.launch {
            try {
                storeAApi.dispatchMakeup(orderId, makeupArtistId)
                com.pritarel.app.core.AppEvents.toast(if (makeupArtistId == null) "已取消指派" else "已指派化妆师")
                closeMakeupPicker()
                loadDetail()
            } catch (_: Exception) { }
            finally { _state.update { it.copy(dispatchingMakeup = false) } }
        }
    }

    /**
     * Same guard and finally pattern as dispatch; the reload brings the changed status from the
     * server.
     */
    fun completeService() {
        if (_state.value.completing) return
        _state.update { it.copy(completing = true) }
        viewModelScope.launch {
            try {
                storeAApi.completeService(orderId)
                com.pritarel.app.core.AppEvents.toast("已完成服务，订单进入待评价")
                loadDetail()
            } catch (_: Exception) {
            } finally {
                _state.update { it.copy(completing = false) }
            }
        }
    }

    /** 撤回核验弹窗：提交撤回原因 */
    fun openUnverify() { _state.update { it.copy(showUnverify = true) } }
    fun closeUnverify() { _state.update { it.copy(showUnverify = false) } }

    /**
     * Does not reload the detail itself; onDone runs only on success, inside viewModelScope, and
     * the caller decides what follows.
     */
    fun unverify(reason: String, onDone: () -> Unit) {
        if (_state.value.unverifying) return
        _state.update { it.copy(unverifying = true) }
        viewModelScope.launch {
            try {
                storeAApi.unverify(orderId, reason)
                // The dialog closes only on success, so after a failure the user can still edit
                // and resend the reason.
                _state.update { it.copy(showUnverify = false) }
                com.pritarel.app.core.AppEvents.toast("已撤回，请重新核验")
                onDone()
            } catch (_: Exception) {
            } finally {
                _state.update { it.copy(unverifying = false) }
            }
        }
    }

    /**
     * Same guard, reload and finally pattern as cancel and completeService.
     */
    fun pay() {
        if (_state.value.paying) return
        _state.update { it.copy(paying = true) }
        viewModelScope.launch {
            try {
                storeAApi.payOrder(orderId)
                com.pritarel.app.core.AppEvents.toast("已确认收款")
                loadDetail()
            } catch (_: Exception) { }
            finally { _state.update { it.copy(paying = false) } }
        }
    }

    fun cancel() {
        if (_state.value.cancelling) return
        _state.update { it.copy(cancelling = true) }
        viewModelScope.launch {
            try {
                storeAApi.cancelOrder(orderId)
                com.pritarel.app.core.AppEvents.toast("已取消")
                loadDetail()
            } catch (_: Exception) { }
            finally { _state.update { it.copy(cancelling = false) } }
        }
    }

    /** 重拍申请 */
    fun requestReshoot(reason: String) {
        if (_state.value.reshooting) return
        _state.update { it.copy(reshooting = true) }
        viewModelScope.launch {
            try {
                // The reason is trimmed before sending, and the order is not reloaded afterwards.
                storeAApi.requestReshoot(orderId, reason.trim())
                com.pritarel.app.core.AppEvents.toast("重拍申请已提交")
            } catch (_: Exception) {
            } finally {
                _state.update { it.copy(reshooting = false) }
            }
        }
    }

    /**
     * Fills the draft from the loaded order, then fetches the store's package catalog in the
     * background to find picker positions; does nothing when no order is loaded.
     */
    fun openEdit() {
        val o = _state.value.order ?: return
        // makeupTime is used when not blank, otherwise shootTime, and it is split on a space: a
        // value of the form "D T" gives date D and time T, while a value without a space leaves
        // the time empty.
        val parts = (o.makeupTime.ifBlank { o.shootTime }).split(" ")
        // An empty expireAt leaves expParts null, so both expire fields become empty.
        val expParts = o.expireAt.takeIf { it.isNotEmpty() }?.split(" ")
        _state.update {
            it.copy(
                editing = true,
                edit = EditForm(
                    shootDate = parts.getOrNull(0) ?: "",
                    shootTime = parts.getOrNull(1) ?: "",
                    packageId = o.packageId?.toString() ?: "",
                    packageName = o.packageName,
                    packageItemId = o.packageItemId?.toString() ?: "",
                    packageItemName = o.packageItemName,
                    expireDate = expParts?.getOrNull(0) ?: "",
                    expireTime = expParts?.getOrNull(1) ?: "",
                    customerName = o.customerName,
                    customerPhone = o.customerPhone,
                    remark = o.remark,
                ),
            )
        }
        // 预加载 B 店套餐供修改项目
        val sb = o.storeBId ?: return
        // Reached only when the order has a storeBId; without one, packages stays as it was and
        // the pickers have no catalog.
        viewModelScope.launch {
            try {
                val catalog = com.pritarel.app.core.ServiceLocator.catalogApi
                val pkgs = catalog.detail(sb).packages
                // When the order's package is not in the catalog, indexOfFirst gives -1 and
                // coerceAtLeast turns it into 0, so the first package is preselected; ids are
                // compared through toString.
                val pi = pkgs.indexOfFirst { it.id.toString() == o.packageId?.toString() }.coerceAtLeast(0)
                val items = pkgs.getOrNull(pi)?.items ?: emptyList()
                // The same fallback applies to items: with no match, item 0 is preselected, and an
                // empty list falls back to the order's own item name.
                val ii = items.indexOfFirst { it.id.toString() == o.packageItemId?.toString() }.coerceAtLeast(0)
                _state.update {
                    // Copies from it.edit, so changes the user made while the catalog was loading
                    // survive except for the four fields set here.
                    it.copy(packages = pkgs, edit = it.edit.copy(
                        packageIndex = pi, packageItems = items,
                        packageItemName = items.getOrNull(ii)?.name ?: o.packageItemName, packageItemIndex = ii,
                    ))
                }
            } catch (_: Exception) {}
        }
    }
    fun closeEdit() { _state.update { it.copy(editing = false) } }

    /**
     * General setter for the form fields. The transform runs inside update, which may call it
     * again if the state changed at the same moment, so it should only build a new form.
     */
    fun updateEdit(transform: (EditForm) -> EditForm) {
        _state.update { it.copy(edit = transform(it.edit)) }
    }

    /**
     * Switching package clears the chosen item, so saveEdit then asks for an item whenever the new
     * package has more than one.
     */
    fun selectPackage(index: Int) {
        val p = _state.value.packages.getOrNull(index) ?: return
        _state.update { it.copy(edit = it.edit.copy(
            packageId = p.id.toString(), packageName = p.name, packageIndex = index,
            packageItems = p.items, packageItemId = "", packageItemName = "", packageItemIndex = 0)) }
    }
    /**
     * An index outside the current item list is ignored.
     */
    fun selectPackageItem(index: Int) {
        val item = _state.value.edit.packageItems.getOrNull(index) ?: return
        _state.update { s -> s.copy(edit = s.edit.copy(
            packageItemId = item.id.toString(), packageItemName = item.name, packageItemIndex = index)) }
    }

    /**
     * Checks run in order and stop at the first failure with a toast. The saving guard comes after
     * the checks, so an invalid form never sets saving.
     */
    fun saveEdit(onSuccess: () -> Unit) {
        val e = _state.value.edit
        val o = _state.value.order ?: return
        if (e.shootDate.isEmpty() || e.shootTime.isEmpty()) { com.pritarel.app.core.AppEvents.toast("请选择化妆时间"); return }
        if (e.expireDate.isNotEmpty() && e.expireTime.isEmpty()) { com.pritarel.app.core.AppEvents.toast("请选择有效期截止时间"); return }
        // The phone must be exactly 11 digits starting with 1, with nothing around it. It is
        // checked untrimmed but sent trimmed, so a trailing space fails here.
        if (!Regex("^1\\d{10}$").matches(e.customerPhone)) { com.pritarel.app.core.AppEvents.toast("请输入正确的顾客手机号"); return }
        // A package with zero or one item can be saved without an item chosen.
        if (e.packageItems.size > 1 && e.packageItemId.isEmpty()) { com.pritarel.app.core.AppEvents.toast("请选择套餐内容"); return }
        if (_state.value.saving) return
        _state.update { it.copy(saving = true) }
        val body = kotlinx.serialization.json.buildJsonObject {
            // Date and time are joined with a space again, the reverse of the split in openEdit,
            // and sent as makeupTime.
            put("makeupTime", kotlinx.serialization.json.JsonPrimitive("${e.shootDate} ${e.shootTime}"))
            put("customerName", kotlinx.serialization.json.JsonPrimitive(e.customerName.trim()))
            put("customerPhone", kotlinx.serialization.json.JsonPrimitive(e.customerPhone.trim()))
            put("remark", kotlinx.serialization.json.JsonPrimitive(e.remark.trim()))
            // 有效期：未填日期时传 null
            put("expireAt", if (e.expireDate.isNotEmpty()) kotlinx.serialization.json.JsonPrimitive("${e.expireDate} ${e.expireTime}") else kotlinx.serialization.json.JsonNull)
            // Package and item ids are sent only when set and different from the order's current
            // ones, so an unchanged choice sends neither key; an id that is not numeric would be
            // sent as 0.
            if (e.packageId.isNotEmpty() && e.packageId != o.packageId?.toString())
                put("packageId", kotlinx.serialization.json.JsonPrimitive(e.packageId.toLongOrNull() ?: 0L))
            if (e.packageItemId.isNotEmpty() && e.packageItemId != (o.packageItemId?.toString() ?: ""))
                put("packageItemId", kotlinx.serialization.json.JsonPrimitive(e.packageItemId.toLongOrNull() ?: 0L))
        }
        viewModelScope.launch {
            try {
                storeAApi.updateOrder(orderId, body)
                com.pritarel.app.core.AppEvents.toast("修改成功")
                // Editing closes before the reload. onSuccess runs as soon as loadDetail has
                // launched its coroutine, not after the new detail arrives.
                _state.update { it.copy(editing = false) }
                loadDetail()   // 修改后重新拉取详情
                onSuccess()
            } catch (_: Exception) { }
            finally { _state.update { it.copy(saving = false) } }
        }
    }

    /** 回复顾客评价。成功后本地更新评价并回调结果 */
    fun replyReview(content: String, onResult: (success: Boolean, message: String) -> Unit) {
        // With no review loaded nothing is sent, and onResult is never called.
        val rev = _state.value.review ?: return
        viewModelScope.launch {
            runCatching { storeAApi.replyReview(rev.id, content) }
                .onSuccess {
                    // Updates the captured review locally instead of reloading, so the reply shows
                    // at once.
                    _state.update { s -> s.copy(review = rev.copy(reply = content)) }
                    onResult(true, "已回复")
                }
                .onFailure { onResult(false, it.message ?: "回复失败") }
        }
    }

}
