/*
 * Runs a four-step order wizard. Step 1 picks a cooperating or catalog store, step 2 loads that
 * store's packages and picks one, step 3 collects the shoot time, locations, expiry and customer
 * data, and step 4 submits the order. All screen data sits in one immutable UiState inside a
 * MutableStateFlow, and every handler and coroutine result replaces it through update and copy.
 * onShow is meant to run first, because it refreshes today's date and isCs and starts the
 * cooperation and store loads. submit posts a JSON body built from the state. For the "wechat" pay
 * method it then opens a pay modal, and confirmPay or cancelPayModal hand the order id to the
 * caller's navigation callback.
 */
package com.pritarel.app.ui.neworder

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.CatalogStore
import com.pritarel.app.data.model.CooperationItem
import com.pritarel.app.data.model.PackageDto
import com.pritarel.app.data.model.PackageItemDto
import com.pritarel.app.util.Format
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// ══════════════════════════════════════════════════════════
// 新建订单 ViewModel
// ══════════════════════════════════════════════════════════
class NewOrderViewModel : ViewModel() {

    /**
     * Snapshot of the chosen store. Its id is what loadPackages compares against to drop responses
     * for a store that is no longer selected.
     */
    data class StoreSel(val id: Long = 0, val name: String = "", val logo: String = "", val address: String = "", val intro: String = "")
    /**
     * label falls back to address when name is blank, and checked decides which locations go into
     * the submitted shootLocations.
     */
    data class LocItem(val address: String = "", val lat: Double? = null, val lng: Double? = null, val name: String = "", val label: String = "", val checked: Boolean = false)

    /**
     * step runs from 1 to 4, selectedCount is recomputed from pkgLocations whenever they change,
     * and changeOrderCount keeps orderCount within 1..10.
     */
    data class UiState(
        val step: Int = 1,
        val coopTab: Int = 1,
        val coopList: List<CooperationItem> = emptyList(),
        val allStores: List<CatalogStore> = emptyList(),
        val searchList: List<CatalogStore> = emptyList(),
        val keyword: String = "",
        val selectedStore: StoreSel? = null,
        val applyingStoreId: Long = 0,
        val packages: List<PackageDto> = emptyList(),
        val selectedPackage: PackageDto? = null,
        val selectedPackageItem: PackageItemDto? = null,
        // step3
        val shootDate: String = "",
        val shootTime: String = "",
        val shootTimeMode: String = "",
        val pkgLocations: List<LocItem> = emptyList(),
        val locationLimit: Int = 0,
        val selectedCount: Int = 0,
        val todayDate: String = "",
        val expireDate: String = "",
        val expireTime: String = "",
        val customerName: String = "",
        val customerPhone: String = "",
        val remark: String = "",
        val orderCount: Int = 1,
        // 支付弹窗
        val payMethod: String = "credit", // 'credit' 或 'wechat'
        val submitting: Boolean = false,
        val showPayModal: Boolean = false,
        val payOrderId: Long = 0,
        val payOrderCount: Int = 1,
        val paying: Boolean = false,
        val isCs: Boolean = false,
        val noCoopPrompted: Boolean = false,
    )

    /**
     * Kept apart from UiState.noCoopPrompted. This flag makes the prompt fire at most once per
     * onShow, while the state copy can be cleared by dismissNoCoopPrompt without re-arming it.
     */
    private var noCoopPrompted = false

    private val storeAApi = ServiceLocator.storeAApi
    private val catalogApi = ServiceLocator.catalogApi
    private val session = ServiceLocator.session

    /**
     * In this mode the fixed time is cleared, and submit sends the shoot date with 00:00.
     */
    private val defaultShootTimeMode = "negotiate"

    private val _state = MutableStateFlow(UiState(shootTimeMode = defaultShootTimeMode, todayDate = Format.todayStr()))
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Resets the once-per-show guard before loading, so each onShow with zero accepted
     * cooperations raises the prompt again.
     */
    fun onShow() {
        noCoopPrompted = false
        _state.update { it.copy(
            todayDate = Format.todayStr(),
            isCs = session.state.value.aIdentity == "cs",
            noCoopPrompted = false,
        ) }
        // The two loads run concurrently, and loadAllStores tags isCoop from whatever coopList
        // holds when its own response arrives, which may still be empty.
        loadCoops()
        loadAllStores()
    }

    private fun loadCoops() {
        viewModelScope.launch {
            try {
                val data = storeAApi.cooperations()
                // Only "accepted" cooperations are kept, so pending ones neither appear nor count
                // toward checkNoCoop.
                val coops = data.list.filter { it.status == "accepted" }
                _state.update { it.copy(coopList = coops) }
                checkNoCoop(coops.size)
            } catch (e: Exception) {
                // 加载失败时保持原列表
            }
        }
    }

    /**
     * A size of zero raises the prompt once, and later calls do nothing until onShow clears the
     * private flag.
     */
    private fun checkNoCoop(size: Int) {
        if (!noCoopPrompted && size <= 0) {
            noCoopPrompted = true
            _state.update { it.copy(noCoopPrompted = true) }
        }
    }

    fun dismissNoCoopPrompt() { _state.update { it.copy(noCoopPrompted = false) } }

    /**
     * Selecting tab 2 reloads the catalog every time. Any other tab only changes coopTab.
     */
    fun switchCoopTab(tab: Int) {
        _state.update { it.copy(coopTab = tab) }
        if (tab == 2) loadAllStores()
    }

    private fun loadAllStores() {
        viewModelScope.launch {
            try {
                val data = catalogApi.list(nearby = true)
                val all = data.list
                // A catalog store is marked as cooperating when its id equals some cooperation's
                // storeBId.
                val coopIds = _state.value.coopList.map { it.storeBId }.toSet()
                val tagged = all.map { it.copy(isCoop = it.id in coopIds) }
                // searchList is refiltered with the current keyword, so an active search survives
                // the reload.
                _state.update { it.copy(allStores = tagged, searchList = filterStores(it.keyword, tagged)) }
            } catch (e: Exception) {
                // 加载失败时保持原列表
            }
        }
    }

    /**
     * Case-insensitive substring match over name, address, phone and contactName joined by spaces.
     * A keyword containing a space can therefore match across the end of one field and the start
     * of the next.
     */
    private fun filterStores(kw: String, source: List<CatalogStore>): List<CatalogStore> =
        if (kw.isBlank()) source else {
            val k = kw.lowercase()
            source.filter { "${it.name} ${it.address} ${it.phone} ${it.contactName}".lowercase().contains(k) }
        }

    /**
     * The raw text is stored so the field keeps what was typed, while filtering uses the trimmed
     * value.
     */
    fun onKeywordChange(v: String) {
        _state.update { it.copy(keyword = v, searchList = filterStores(v.trim(), it.allStores)) }
    }

    fun onSearch() {
        _state.update { it.copy(searchList = filterStores(it.keyword.trim(), it.allStores)) }
    }

    /**
     * Jumps straight to step 2 and clears the previous package, item and package list, so nothing
     * from the last store shows while the new packages load.
     */
    fun selectStore(storeBId: Long, name: String, logo: String, address: String, intro: String) {
        _state.update {
            it.copy(
                selectedStore = StoreSel(storeBId, name, logo, address, intro),
                selectedPackage = null, selectedPackageItem = null, step = 2, packages = emptyList(),
            )
        }
        loadPackages(storeBId)
    }

    /**
     * A nonzero applyingStoreId works as a single in-flight lock that ignores taps on any store.
     * finally clears it whether the request succeeds or fails.
     */
    fun applyCoop(storeBId: Long) {
        if (_state.value.applyingStoreId != 0L) return
        _state.update { it.copy(applyingStoreId = storeBId) }
        viewModelScope.launch {
            try {
                storeAApi.applyCooperation(storeBId)
                AppEvents.toast("合作申请已提交")
            } catch (e: Exception) {
                // 申请失败时仅复位申请状态
            } finally {
                _state.update { it.copy(applyingStoreId = 0) }
            }
        }
    }

    private fun loadPackages(storeBId: Long) {
        // An id of 0 counts as missing, so nothing is requested and packages stays empty.
        if (storeBId == 0L) {
            AppEvents.toast("选店失败：未取到店铺 id")
            return
        }
        viewModelScope.launch {
            try {
                val data = catalogApi.detail(storeBId)
                // A store picked before this one may answer late: its packages are dropped.
                _state.update { if (it.selectedStore?.id != storeBId) it else it.copy(packages = data.packages.map(::decoratePackage)) }
            } catch (e: Exception) {
                // On failure packages stays empty, as selectStore left it.
                AppEvents.toast("加载套餐失败：店铺 id = $storeBId")
            }
        }
    }

    /**
     * Derives display fields from the items. For items priced 100 and 150, priceText formats 100
     * and priceFromMin is true. For two items at 100, priceFromMin is false. With no priced items
     * it falls back to the package price. settlePriceText is empty when neither the items nor the
     * package carry a settle price.
     */
    private fun decoratePackage(p: PackageDto): PackageDto {
        val amounts = p.items.mapNotNull { it.price }
        val minAmount = amounts.minOrNull()
        val settleAmounts = p.items.mapNotNull { it.storeASettlePrice }
        val settleMin = settleAmounts.minOrNull()
        return p.copy(
            priceText = Format.formatMoney(minAmount ?: p.price),
            hasItems = p.items.isNotEmpty(),
            durationText = if (p.items.isNotEmpty()) p.items[0].duration.ifBlank { p.duration } else p.duration,
            settlePriceText = (settleMin ?: p.storeASettlePrice)?.let { Format.formatMoney(it) } ?: "",
            hasMultiItems = p.items.size > 1,
            // " 起" only when the items' prices differ
            priceFromMin = amounts.distinct().size > 1,
            settleFromMin = settleAmounts.distinct().size > 1,
        )
    }

    /**
     * Checks only the first location. When locationLimit is not positive, the limit becomes the
     * location count: 3 locations with limit 0 give limit 3 and selectedCount 1. A package with
     * exactly one item selects it automatically, while several items leave the choice to the user.
     * shootDate is kept, but time and mode are reset.
     */
    fun selectPackage(pkg: PackageDto) {
        val locations = pkg.locations.map {
            LocItem(it.address, it.lat, it.lng, it.name, if (it.name.isBlank()) it.address else it.name)
        }
        val initial = locations.mapIndexed { i, l -> if (i == 0) l.copy(checked = true) else l }
        val limit = if (pkg.locationLimit > 0) pkg.locationLimit else initial.size
        _state.update {
            it.copy(
                selectedPackage = pkg,
                selectedPackageItem = if (pkg.items.size == 1) pkg.items[0] else null,
                shootTime = "", shootTimeMode = defaultShootTimeMode,
                pkgLocations = initial, locationLimit = limit, selectedCount = initial.count { l -> l.checked },
                step = 3,
            )
        }
    }

    fun selectPackageItem(item: PackageItemDto) {
        _state.update { it.copy(selectedPackageItem = item) }
    }

    fun onDateChange(v: String) { _state.update { it.copy(shootDate = v) } }
    fun onTimeChange(v: String) { _state.update { it.copy(shootTime = v) } }
    // 切换拍摄时间方式：协商则清空固定时间
    fun onShootTimeModeChange(mode: String) {
        _state.update {
            it.copy(
                shootTimeMode = mode,
                shootTime = if (mode == "negotiate") "" else it.shootTime,
            )
        }
    }

    /**
     * With a limit of 1 this acts like a radio group: checking clears all others, and unchecking
     * is refused so one stays checked. With a higher limit, unchecking may reach zero, which
     * validateStep3 rejects. Checking stops with a toast once the limit is reached, so with limit
     * 2 and two checked, a third tap does nothing.
     */
    fun toggleLoc(index: Int) {
        val cur = _state.value
        // An index out of range is ignored.
        val loc = cur.pkgLocations.getOrNull(index) ?: return
        // A non-positive limit is treated as 1, which selectPackage only stores when there are no
        // locations.
        val limit = if (cur.locationLimit > 0) cur.locationLimit else 1
        val next = cur.pkgLocations.toMutableList()
        if (loc.checked) {
            if (cur.pkgLocations.size == 1 || limit == 1) return
            next[index] = loc.copy(checked = false)
        } else {
            if (limit == 1) next.indices.forEach { next[it] = next[it].copy(checked = false) }
            else {
                val checked = next.count { l -> l.checked }
                if (checked >= limit) {
                    AppEvents.toast("最多可选 $limit 个地点")
                    return
                }
            }
            next[index] = next[index].copy(checked = true)
        }
        _state.update { it.copy(pkgLocations = next, selectedCount = next.count { l -> l.checked }) }
    }

    fun onExpireDateChange(v: String) { _state.update { it.copy(expireDate = v) } }
    fun onExpireTimeChange(v: String) { _state.update { it.copy(expireTime = v) } }
    fun onCustomerNameChange(v: String) { _state.update { it.copy(customerName = v) } }
    fun onCustomerPhoneChange(v: String) { _state.update { it.copy(customerPhone = v) } }
    fun onRemarkChange(v: String) { _state.update { it.copy(remark = v) } }

    fun changeOrderCount(delta: Int) {
        // Clamped, so 10 + 1 stays 10 and 1 - 1 stays 1.
        _state.update { it.copy(orderCount = (it.orderCount + delta).coerceIn(1, 10)) }
    }

    fun onPayMethodChange(v: String) { _state.update { it.copy(payMethod = v) } }

    /**
     * Checks run in order, and the first failure shows its toast and returns false. Both next and
     * submit call this.
     */
    private fun validateStep3(): Boolean {
        val t = _state.value
        val items = t.selectedPackage?.items ?: emptyList()
        if (items.size > 1 && t.selectedPackageItem == null) {
            AppEvents.toast("请选择套餐内容")
            return false
        }
        if (t.shootDate.isEmpty()) {
            AppEvents.toast("请选择拍摄日期")
            return false
        }
        if (t.shootTimeMode == "specific" && t.shootTime.isEmpty()) {
            AppEvents.toast("请选择具体时间")
            return false
        }
        if (t.pkgLocations.isNotEmpty() && t.selectedCount == 0) {
            AppEvents.toast("请至少勾选 1 个拍摄地点")
            return false
        }
        // Expiry is optional, but once a date is set a time is required too.
        if (t.expireDate.isNotEmpty() && t.expireTime.isEmpty()) {
            AppEvents.toast("请选择有效期截止时间")
            return false
        }
        // Plain string comparison of "date time" values. It orders them chronologically only when
        // both sides use the same zero-padded layout. In negotiate mode shootTime is empty, so the
        // shoot side is the date followed by a space.
        if (t.expireDate.isNotEmpty() &&
            "${t.expireDate} ${t.expireTime}" <= "${t.shootDate} ${t.shootTime}") {
            AppEvents.toast("有效期需晚于拍摄时间")
            return false
        }
        if (t.customerName.trim().isEmpty()) {
            AppEvents.toast("请填写顾客姓名")
            return false
        }
        // Exactly 11 digits starting with 1. The raw value is tested, so surrounding spaces fail
        // here even though submit trims.
        if (!Regex("^1\\d{10}$").matches(t.customerPhone)) {
            AppEvents.toast("请输入正确的顾客手机号")
            return false
        }
        return true
    }

    /**
     * Steps 1 and 2 only require a selection. At step 4 no branch matches, so next does nothing.
     */
    fun next() {
        val cur = _state.value
        when (cur.step) {
            1 -> {
                if (cur.selectedStore == null) {
                    AppEvents.toast("请先选择摄影店")
                    return
                }
                _state.update { it.copy(step = 2) }
            }
            2 -> {
                if (cur.selectedPackage == null) {
                    AppEvents.toast("请先选择套餐")
                    return
                }
                _state.update { it.copy(step = 3) }
            }
            3 -> {
                if (!validateStep3()) return
                _state.update { it.copy(step = 4) }
            }
        }
    }

    fun prev() { _state.update { if (it.step > 1) it.copy(step = it.step - 1) else it } }

    /**
     * Before step 4 the footer advances the wizard, and at step 4 it submits.
     */
    fun footerAction(onGoDetail: (Long) -> Unit) {
        if (_state.value.step < 4) next() else submit(onGoDetail)
    }

    /**
     * Returns to step 1 and clears the selections, but the loaded packages and the step-3 fields
     * stay as they were.
     */
    fun restartStore() {
        _state.update { it.copy(step = 1, selectedStore = null, selectedPackage = null, selectedPackageItem = null) }
    }

    /**
     * Validates again because the state can change after step 3 was passed. The submitting flag
     * blocks a second submission while one is pending.
     */
    private fun submit(onGoDetail: (Long) -> Unit) {
        val st = _state.value
        if (st.submitting) return
        val store = st.selectedStore
        val pkg = st.selectedPackage
        if (store == null || pkg == null) {
            AppEvents.toast("请选择摄影店和套餐")
            return
        }
        if (!validateStep3()) return

        // Negotiated orders send the shoot date with 00:00 as the time.
        val shootTime = if (st.shootTimeMode == "negotiate") "${st.shootDate} 00:00" else "${st.shootDate} ${st.shootTime}"
        val checked = st.pkgLocations.filter { it.checked }
        // null when the package has no locations. Otherwise it holds an array of the checked
        // locations, with lat and lng sent as JSON null when they are unknown.
        val shootLocations = if (st.pkgLocations.isNotEmpty()) {
            buildJsonArray {
                checked.forEach {
                    add(buildJsonObject {
                        put("address", it.address)
                        if (it.lat != null) put("lat", it.lat) else put("lat", JsonNull)
                        if (it.lng != null) put("lng", it.lng) else put("lng", JsonNull)
                        put("name", it.name)
                    })
                }
            }
        } else null

        val body = buildJsonObject {
            put("storeBId", store.id)
            put("packageId", pkg.id)
            // An unchosen item is sent as an explicit null rather than being left out.
            if (st.selectedPackageItem != null) put("packageItemId", st.selectedPackageItem.id)
            else put("packageItemId", JsonNull)
            put("shootTime", shootTime)
            if (shootLocations != null) put("shootLocations", shootLocations) else put("shootLocations", JsonNull)
            // shootLocation carries the first element of the array, or null when the array is
            // empty or absent.
            if (shootLocations != null) put("shootLocation", shootLocations.firstOrNull() ?: JsonNull) else put("shootLocation", JsonNull)
            put("customerName", st.customerName.trim())
            put("customerPhone", st.customerPhone.trim())
            put("payMethod", st.payMethod)
            if (st.expireDate.isNotEmpty()) put("expireAt", "${st.expireDate} ${st.expireTime}") else put("expireAt", JsonNull)
            put("remark", st.remark.trim())
            put("count", st.orderCount)
        }

        // Set before launching, so a second tap returns at the guard above.
        _state.update { it.copy(submitting = true) }
        viewModelScope.launch {
            try {
                val data = storeAApi.createOrder(body)
                val order = data.order
                // A count that is not positive is treated as one created order.
                val created = if (data.count > 0) data.count else 1
                // A response without an order changes nothing except resetting submitting.
                if (order != null) {
                    // "wechat" opens the pay modal instead of navigating. Any other method shows a
                    // success toast and navigates to the order.
                    if (st.payMethod == "wechat") {
                        _state.update { it.copy(showPayModal = true, payOrderId = order.id, payOrderCount = created) }
                    } else {
                        AppEvents.toast(if (created > 1) "下单成功（${created}单）" else "下单成功")
                        onGoDetail(order.id)
                    }
                }
            } catch (e: Exception) {
                // 下单失败时仅复位提交状态
            } finally {
                _state.update { it.copy(submitting = false) }
            }
        }
    }

    /**
     * Uses the state snapshot taken at the tap for payOrderId and payOrderCount, and paying blocks
     * repeat taps. Only that one order id is paid: with payOrderCount 3, the toast reports 2
     * orders still unpaid.
     */
    fun confirmPay(onGoDetail: (Long) -> Unit) {
        val st = _state.value
        if (st.paying) return
        _state.update { it.copy(paying = true) }
        viewModelScope.launch {
            try {
                storeAApi.payOrder(st.payOrderId)
                _state.update { it.copy(showPayModal = false) }
                val total = if (st.payOrderCount > 0) st.payOrderCount else 1
                AppEvents.toast(if (total > 1) "支付成功，其余 ${total - 1} 单待支付" else "支付成功")
                onGoDetail(st.payOrderId)
            } catch (e: Exception) {
                // 支付失败时仅复位支付状态
            } finally {
                _state.update { it.copy(paying = false) }
            }
        }
    }

    /**
     * Closes the modal unpaid and still navigates to the created order whenever an id was
     * recorded.
     */
    fun cancelPayModal(onGoDetail: (Long) -> Unit) {
        val id = _state.value.payOrderId
        _state.update { it.copy(showPayModal = false) }
        if (id != 0L) onGoDetail(id)
    }
}
