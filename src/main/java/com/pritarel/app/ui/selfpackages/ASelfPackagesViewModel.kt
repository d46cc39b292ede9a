/*
 * Keeps one UiState flow for a store owner's self-run package list, an add/edit panel and a delete
 * confirmation, and loads data through ServiceLocator.storeAApi. load fetches the packages and
 * service types, and a separate coroutine fetches the accepted cooperating photo stores. Each
 * panel open or close increments panelVersion. Store-row loads also carry a requestKey, so late
 * cover, store and save results can be matched to the panel that started them. Each mutating entry
 * point checks canWrite or canEditForm first, and both read the session role. Toggle and delete
 * reload the list when they succeed.
 */
package com.pritarel.app.ui.selfpackages

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.ChannelOption
import com.pritarel.app.data.model.SelfPackageItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// 自营套餐：列表 + 新建/编辑 + 启停 + 删除。非店主只读，写删仅店主。
// 预设套餐（isPreset=1）可“套用预设”预填为新建套餐。
class ASelfPackagesViewModel : ViewModel() {

    /**
     * panelId 0 means the panel creates a new package, and a non-zero value is the id being
     * updated. panelVersion works as a generation counter for the panel. isCs is only recomputed
     * in load, as the inverse of isOwner at that moment.
     */
    data class UiState(
        val loading: Boolean = true, val isCs: Boolean = false,
        val list: List<SelfPackageItem> = emptyList(),
        val serviceTypes: List<ChannelOption> = emptyList(),
        val coopStores: List<Pair<Long, String>> = emptyList(),
        val panelOpen: Boolean = false,
        val panelId: Long = 0L,
        val panelVersion: Long = 0L,
        val form: SelfPackageForm = SelfPackageForm(),
        val saving: Boolean = false,
        val saveError: String = "",
        // 为 true 时关面板会重新拉取列表。
        val presetPending: Boolean = false,
        // 为 true 时表单锁定不可编辑，关面板会重新拉取列表。
        val creationUnconfirmed: Boolean = false,
        val deleteConfirm: SelfPackageItem? = null,
        val loadFailed: Boolean = false,
    )

    /**
     * Internal rather than private so code elsewhere in the module, such as the helpers this view
     * model is passed to, can write the state.
     */
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    /**
     * Only increases. Each store load gets a new key and stamps it on its row, so an older
     * response for the same row no longer finds a matching row in updateLoadedStore.
     */
    private var nextRequestKey = 0L

    /**
     * Read from the session on every call and never cached, so a role switch takes effect at the
     * next check.
     */
    private val isOwner: Boolean
        get() {
            val s = ServiceLocator.session.state.value
            return s.role == "A" && s.isStoreAOwner
        }

    // 可写 = 店主 + 非保存中。
    private fun canWrite(): Boolean {
        // Only the non-owner refusal shows a toast. A refusal because a save is in flight is
        // silent.
        if (!isOwner) { AppEvents.toast("仅店主可修改，请切换为店主身份"); return false }
        return !_state.value.saving
    }

    // 可改表单 = 可写 + 已开面板 + 不处于 creationUnconfirmed 锁态。
    private fun canEditForm(): Boolean = canWrite() && _state.value.panelOpen && !_state.value.creationUnconfirmed

    fun load() {
        // isCs is refreshed here, so it reflects the role at the last load, not at every check.
        _state.update { it.copy(loading = true, isCs = !isOwner) }
        viewModelScope.launch {
            try {
                val res = ServiceLocator.storeAApi.selfPackages()
                _state.update { it.copy(loading = false, list = res.list, serviceTypes = res.serviceTypes, loadFailed = false) }
            } catch (e: Exception) {
                // The previous list and service types stay as they were. Only the flags change.
                _state.update { it.copy(loading = false, loadFailed = true) }
            }
        }
        // Runs concurrently with the package fetch, so coopStores can arrive before or after the
        // list.
        loadCandidates()
    }

    // 合作摄影店候选（已接受的合作）；失败静默，不阻塞。
    private fun loadCandidates() {
        viewModelScope.launch {
            try {
                val res = ServiceLocator.storeAApi.cooperations()
                // A cooperation with storeBId 7 and a blank name becomes the pair (7, "摄影店#7").
                val coop = res.list.filter { it.status == "accepted" }
                    .map { c -> c.storeBId to c.storeBName.ifBlank { "摄影店#${c.storeBId}" } }
                _state.update { it.copy(coopStores = coop) }
            } catch (e: Exception) { /* 候选空不阻塞 */ }
        }
    }

    private val defaultServiceTypeIndex: Int get() {
        // Falls back to index 0 when "both" is absent. With an empty list, callers have already
        // been stopped by checkServiceTypes.
        val i = _state.value.serviceTypes.indexOfFirst { it.value == "both" }
        return if (i < 0) 0 else i
    }

    fun openAdd() {
        if (!canWrite() || !checkServiceTypes()) return
        _state.update {
            // Bumping panelVersion here invalidates cover uploads and store loads still running
            // for whatever panel was open before.
            it.copy(panelOpen = true, panelId = 0L, panelVersion = it.panelVersion + 1,
                form = SelfPackageForm(serviceTypeIndex = defaultServiceTypeIndex),
                saving = false, saveError = "", presetPending = false, creationUnconfirmed = false)
        }
    }

    // 服务类型候选是面板硬依赖（0 项则无法保存）。
    private fun checkServiceTypes(): Boolean {
        if (_state.value.serviceTypes.isNotEmpty()) return true
        AppEvents.toast("缺少套餐服务类型，请重新进入后重试"); return false
    }

    fun openEdit(row: SelfPackageItem) {
        if (!canWrite() || !checkServiceTypes()) return
        applyPanelFromRow(row, asPreset = false)
    }

    // 套用模板：仅新建面板（panelId=0）可用，按模板重置表单，服务类型找不到时取第一项。
    fun applyTemplate(index: Int) {
        val cur = _state.value
        // canEditForm requires an already open panel, so a template can only be applied inside the
        // open add panel, never to open one.
        if (!canEditForm() || cur.panelId != 0L || !checkServiceTypes()) return
        // An out-of-range template index returns silently without a toast.
        val t = SELF_PACKAGE_TEMPLATES.getOrNull(index) ?: return
        val found = cur.serviceTypes.indexOfFirst { it.value == t.serviceType }
        val typeIndex = if (found < 0) 0 else found
        _state.update {
            it.copy(panelOpen = true, panelId = 0L, panelVersion = it.panelVersion + 1,
                form = SelfPackageForm(name = t.name, serviceTypeIndex = typeIndex, price = t.price,
                    duration = t.duration, makeupDuration = t.makeupDuration, includes = t.includes,
                    description = t.description),
                saving = false, saveError = "", presetPending = false, creationUnconfirmed = false)
        }
        AppEvents.toast("已填入模板，请核对价格与履约方")
    }

    // 套用预设：以预设行预填表单为新建套餐（panelId=0），保存即为新套餐。
    fun applyPreset(id: Long) {
        if (!canEditForm() || _state.value.panelId != 0L || !checkServiceTypes()) return
        // The id must match a row flagged isPreset == 1. Otherwise nothing happens.
        val p = _state.value.list.firstOrNull { it.id == id && it.isPreset == 1 } ?: return
        applyPanelFromRow(p, asPreset = true)
        AppEvents.toast("已套用预设，可调整后保存为新套餐")
    }

    // 由一行套餐（编辑行或预设行）装配面板，并逐行加载摄影店套餐包项。
    // asPreset=true 时 panelId=0 走新建；false 时沿用行 id 走更新。
    private fun applyPanelFromRow(row: SelfPackageItem, asPreset: Boolean) {
        val cur = _state.value
        val f = selfPackageFormFromRow(row, cur.serviceTypes, cur.coopStores, asPreset)
        _state.update {
            it.copy(panelOpen = true, panelId = if (asPreset) 0L else row.id, panelVersion = it.panelVersion + 1,
                form = f, saving = false, saveError = "", presetPending = false, creationUnconfirmed = false)
        }
        // This runs after the update so that retryStore sees panelOpen true and captures the new
        // panelVersion. Rows without a chosen store are skipped inside retryStore.
        for (i in f.storeList.indices) retryStore(i)
    }

    fun closePanel() {
        // A panel with a save in flight cannot be closed.
        if (_state.value.saving) return
        // The version bump makes any in-flight store load or cover result for this panel be
        // dropped.
        _state.update { it.copy(panelOpen = false, panelId = 0L, panelVersion = it.panelVersion + 1) }
        // presetPending 或 creationUnconfirmed 时，关面板后重新拉取列表。
        if (_state.value.presetPending || _state.value.creationUnconfirmed) load()
    }

    /**
     * Unknown field names leave the form unchanged rather than failing.
     */
    fun onField(field: String, value: String) {
        if (!canEditForm()) return
        _state.update { s ->
            val f = s.form
            val nf = when (field) {
                "name" -> f.copy(name = value); "cover" -> f.copy(cover = value)
                "price" -> f.copy(price = value); "duration" -> f.copy(duration = value)
                "makeupWage" -> f.copy(makeupWage = value); "makeupDuration" -> f.copy(makeupDuration = value)
                "includes" -> f.copy(includes = value); "description" -> f.copy(description = value)
                else -> f
            }
            s.copy(form = nf)
        }
    }

    // 封面异步返回：版本守卫（面板关或换套餐则丢弃，防封面串台到错的套餐）。
    fun onCover(value: String, panelVersion: Long) {
        // For example, an upload started at version 3 is dropped if the user has closed or
        // reopened the panel, which makes the version 4 or higher.
        if (_state.value.panelVersion != panelVersion) return
        onField("cover", value)
    }

    fun onPreset(preset: Boolean) {
        if (!canEditForm()) return
        _state.update { it.copy(form = it.form.copy(isPreset = preset)) }
    }

    // 服务类型切换：切到 makeup 时清空履约方（摄影师/摄影店）及门店列表。
    fun onServiceType(index: Int) {
        if (!canEditForm()) return
        val type = _state.value.serviceTypes.getOrNull(index)?.value ?: return
        val isMakeup = type == "makeup"
        _state.update {
            it.copy(form = it.form.copy(
                serviceTypeIndex = index,
                fulfillPhotographer = if (isMakeup) false else it.form.fulfillPhotographer,
                fulfillStoreB = if (isMakeup) false else it.form.fulfillStoreB,
                storeList = if (isMakeup) emptyList() else it.form.storeList,
            ))
        }
    }

    fun toggleFulfill(type: String) {
        if (!canEditForm()) return
        _state.update { s ->
            val f = s.form
            // Any type other than "photographer" toggles the photo-store side.
            if (type == "photographer") s.copy(form = f.copy(fulfillPhotographer = !f.fulfillPhotographer))
            else {
                val on = !f.fulfillStoreB
                // 启用摄影店且无门店行时补一条默认空行；同时清空 locations/locationLimit。
                s.copy(form = f.copy(fulfillStoreB = on, locations = emptyList(), locationLimit = null,
                    storeList = if (on && f.storeList.isEmpty()) listOf(StoreRow(isDefault = true)) else f.storeList))
            }
        }
    }

    // 最多 20 家摄影店；列表中尚无默认行时，新增行设为默认。
    fun addStore() {
        if (!canEditForm()) return
        // The size is checked against the current list before the append, so the list can reach
        // exactly 20 rows.
        if (_state.value.form.storeList.size >= 20) { AppEvents.toast("最多绑定 20 家摄影店"); return }
        val hasDefault = _state.value.form.storeList.any { it.isDefault }
        _state.update { it.copy(form = it.form.copy(storeList =
            it.form.storeList + StoreRow(isDefault = !hasDefault))) }
    }

    fun removeStore(index: Int) {
        if (!canEditForm()) return
        _state.update { s ->
            val f = s.form
            // An out-of-range index returns the state unchanged from inside the update lambda.
            val list = f.storeList.toMutableList(); val removed = list.getOrNull(index) ?: return@update s
            list.removeAt(index)
            // For example, with rows [A (default), B, C], removing index 0 leaves [B (default),
            // C]. Removing B instead leaves A as the default and keeps locations.
            if (removed.isDefault && list.isNotEmpty()) list[0] = list[0].copy(isDefault = true)
            // 删除默认行时清空 locations/locationLimit。
            s.copy(form = f.copy(storeList = list,
                locations = if (removed.isDefault) emptyList() else f.locations,
                locationLimit = if (removed.isDefault) null else f.locationLimit))
        }
    }

    fun setDefaultStore(index: Int) {
        if (!canEditForm()) return
        val target = _state.value.form.storeList.getOrNull(index) ?: return
        // Re-selecting the current default returns early, so locations are not cleared.
        if (target.isDefault) return
        _state.update { it.copy(form = it.form.copy(
            locations = emptyList(), locationLimit = null,
            storeList = it.form.storeList.mapIndexed { i, r -> r.copy(isDefault = i == index) })) }
    }

    // 选中合作摄影店：重置该行，再异步加载该店套餐及包项（retryStore）。
    fun pickStore(index: Int, coopIndex: Int) {
        if (!canEditForm()) return
        val (sid, sname) = _state.value.coopStores.getOrNull(coopIndex) ?: return
        val row = _state.value.form.storeList.getOrNull(index) ?: return
        // Picking the store the row already has is a no-op, which keeps its loaded packages and
        // selections.
        if (row.storeBId == sid) return
        _state.update { it.copy(form = it.form.copy(
            locations = if (row.isDefault) emptyList() else it.form.locations,
            locationLimit = if (row.isDefault) null else it.form.locationLimit,
            storeList = it.form.storeList.mapIndexed { i, r ->
                if (i == index) StoreRow(storeBIndex = coopIndex, storeBId = sid, storeBName = sname, isDefault = r.isDefault) else r
            })) }
        retryStore(index)
    }

    fun pickStorePackage(index: Int, packageIndex: Int) {
        if (!canEditForm()) return
        val row = _state.value.form.storeList.getOrNull(index) ?: return
        // Picks are ignored while the row is loading, because its package list may still be
        // replaced.
        if (row.loading) return
        val pkg = row.packages.getOrNull(packageIndex) ?: return
        if (row.packageId == pkg.id) return
        // A package with exactly one item has that item selected automatically (index 0, its id
        // and name). With zero or several items, the index is -1 and the id is null until
        // pickStoreItem runs.
        val singleItem = pkg.items.singleOrNull()
        _state.update { it.copy(form = it.form.copy(
            locations = if (row.isDefault) emptyList() else it.form.locations,
            locationLimit = if (row.isDefault) null else it.form.locationLimit,
            storeList = it.form.storeList.mapIndexed { i, r -> if (i == index) r.copy(
                packageIndex = packageIndex,
                packageItemIndex = if (singleItem != null) 0 else -1,
                items = pkg.items,
                packageId = pkg.id,
                packageItemId = singleItem?.id,
                packageName = pkg.name,
                packageItemName = singleItem?.name ?: "") else r })) }
    }

    fun pickStoreItem(index: Int, itemIndex: Int) {
        if (!canEditForm()) return
        val row = _state.value.form.storeList.getOrNull(index) ?: return
        if (row.loading) return
        val item = row.items.getOrNull(itemIndex) ?: return
        // Unlike a package change, picking an item does not clear locations or locationLimit.
        _state.update { it.copy(form = it.form.copy(
            storeList = it.form.storeList.mapIndexed { i, r -> if (i == index) r.copy(
                packageItemIndex = itemIndex, packageItemId = item.id, packageItemName = item.name) else r })) }
    }

    // 加载/重试该店套餐包项；结果按 requestKey 与 panelVersion 匹配，过期结果静默丢弃。
    fun retryStore(index: Int) {
        if (!canEditForm()) return
        val s0 = _state.value
        val row = s0.form.storeList.getOrNull(index) ?: return
        // Rows with no chosen store are skipped. So are rows already loading, which means repeated
        // taps start only one request.
        if (row.storeBId <= 0 || row.loading) return
        val requestKey = ++nextRequestKey
        _state.update { s -> s.copy(form = s.form.copy(storeList =
            s.form.storeList.mapIndexed { i, r -> if (i == index) r.copy(requestKey = requestKey, loading = true, loadError = "") else r })) }
        // The load keeps the row's bound package and item (retryStoreBlock), so an edit keeps its bindings.
        viewModelScope.launch { retryStoreBlock(row, this@ASelfPackagesViewModel, s0, requestKey) }
    }

    // 仅当面板仍开着且未换套餐（版本未变）时应用（完成或报错均如此）。
    internal fun updateLoadedStore(panelVersion: Long, requestKey: Long, transform: (StoreRow) -> StoreRow) {
        // Only the row whose requestKey matches is transformed. Another row, or a reloaded one, is
        // left untouched.
        _state.update { s -> if (!s.panelOpen || s.panelVersion != panelVersion) s else s.copy(form = s.form.copy(
            storeList = s.form.storeList.map { row -> if (row.requestKey == requestKey) transform(row) else row })) }
    }

    fun save() {
        if (!canEditForm()) return
        val st = _state.value
        // An out-of-range serviceTypeIndex gives a null type, which is passed on as an empty
        // string.
        val type = st.serviceTypes.getOrNull(st.form.serviceTypeIndex)?.value
        // Validation failures from toPayload arrive as IllegalArgumentException. Their message
        // goes to both saveError and a toast, and saving is never set.
        val req = try { st.form.toPayload(type ?: "") } catch (e: IllegalArgumentException) {
            val msg = e.message ?: "请检查套餐信息"
            _state.update { it.copy(saveError = msg) }; AppEvents.toast(msg); return
        }
        // While saving is true, canWrite, canEditForm and closePanel all refuse further changes.
        _state.update { it.copy(saving = true, saveError = "") }
        // Template and preset panels always have panelId 0, so they always create a new
        // package. On failure the panel stays open with the form intact so the user can retry.
        viewModelScope.launch { saveSelfPackage(req, st) }
    }

    fun toggle(row: SelfPackageItem) {
        if (!canWrite()) return
        viewModelScope.launch {
            // On success the whole list is reloaded, not patched locally. A failure shows the
            // exception message or a generic text.
            try { ServiceLocator.storeAApi.toggleSelfPackage(row.id); load() }
            catch (e: Exception) { AppEvents.toast(e.message ?: "操作失败") }
        }
    }

    /**
     * Only records the row to confirm. Nothing is deleted until delete is called.
     */
    fun askDelete(row: SelfPackageItem) { if (canWrite()) _state.update { it.copy(deleteConfirm = row) } }
    /**
     * Has no permission check, so any user can dismiss the dialog.
     */
    fun closeDeleteConfirm() { _state.update { it.copy(deleteConfirm = null) } }

    fun delete(id: Long) {
        if (!canWrite()) return
        // The confirmation is cleared before the request, so it does not reappear if the delete
        // fails.
        _state.update { it.copy(deleteConfirm = null) }
        viewModelScope.launch {
            try { ServiceLocator.storeAApi.deleteSelfPackage(id); AppEvents.toast("已删除"); load() }
            catch (e: Exception) { AppEvents.toast(e.message ?: "删除失败") }
        }
    }
}
