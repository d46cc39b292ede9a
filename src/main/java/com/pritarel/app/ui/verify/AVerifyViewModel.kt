/*
 * Runs a two-tab verification screen over orders fetched with tab "pending_verify". The list is
 * split on the client by verifyStatus into pending and rejected, then narrowed by a keyword.
 * Opening an order loads its detail and package options. That seeds an editable form, a package
 * choice, a fulfillment choice and a makeup artist index, then shows the panel. approve validates
 * the form, builds a JSON body of only the changed fields and submits it, while reject submits a
 * trimmed reason. Every action writes a new UiState copy into one StateFlow, and closing the panel
 * reloads counts and orders.
 */
package com.pritarel.app.ui.verify

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.data.model.PendingVerifyCount
import com.pritarel.app.data.model.SelfStoreBinding
import com.pritarel.app.data.model.VerifyMakeupArtist
import com.pritarel.app.data.model.VerifySelfPackageOption
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A端 · 核验 VM —— 待核验 + 不通过 两个 Tab。
 */
class AVerifyViewModel : ViewModel() {

    /**
     * One immutable snapshot of the screen. Each index field points into the option list beside
     * it. storeBindingIndex -1 means no binding is selected, and showRejectInput holds the order
     * id whose inline reason box is open, or null when none is.
     */
    data class UiState(
        val tabs: List<Pair<String, String>> = listOf(
            "pending" to "待核验",
            "rejected" to "不通过",
        ),
        val activeTab: String = "pending",
        val counts: PendingVerifyCount = PendingVerifyCount(),
        val keyword: String = "",
        val orders: List<OrderItem> = emptyList(),
        val filteredOrders: List<OrderItem> = emptyList(),
        val loading: Boolean = true,

        // 详情面板
        val panelOpen: Boolean = false,
        val detail: OrderItem? = null,
        val shots: List<ShotRow> = emptyList(),
        val assignOptions: List<AssignOption> = emptyList(),
        val assignIndex: Int = 0,
        val makeupOptions: List<VerifyMakeupArtist> = emptyList(),
        val makeupIndex: Int = 0,
        val fulfillType: String = "",            // '' | photographer | storeB
        val storeBindings: List<StoreBindingRow> = emptyList(),
        val storeBindingIndex: Int = -1,
        val form: VerifyForm = VerifyForm(),
        val approving: Boolean = false,
        val needMakeupConfirm: Boolean = false,
        val rejecting: Boolean = false,
        val showRejectInput: Long? = null,       // 行内录原因的订单 id
        val previewUrl: String? = null,
    )

    /**
     * One evidence image parsed from the order's verifyEvidence: kind is the raw key, label is the
     * text shown for it.
     */
    data class ShotRow(val kind: String, val label: String, val url: String)

    /** 绑定门店行：binding=原对象（提交回读 storeBId），display=下拉展示文字 */
    data class StoreBindingRow(val binding: SelfStoreBinding, val display: String)

    /**
     * key joins a type prefix and the package id, such as "self:12" or "platform:12", so entries
     * stay distinct. option is set only for self entries, which fulfillInit needs.
     */
    data class AssignOption(
        val key: String,
        /** keep=不变动（沿用下单指定）/ platform=平台 / self=自助套餐 */
        val type: String,
        val label: String,
        val onlinePackageId: Long = 0,
        val amount: Double = 0.0,
        val option: VerifySelfPackageOption? = null,
    )

    /**
     * Every field is a String so text inputs bind directly; amount is parsed to a number only in
     * approveSubmit.
     */
    data class VerifyForm(
        val customerName: String = "",
        val customerPhone: String = "",
        val customerWechat: String = "",
        val customerBackupPhone: String = "",
        /** 化妆日期 */
        val shootDate: String = "",
        /** 具体时间 HH:mm（选"具体时间"模式时有效） */
        val shootClock: String = "",
        /** "specific" | "negotiate"（默认待约定） */
        val shootTimeMode: String = "negotiate",
        val remark: String = "",
        /** 实际收款 */
        val amount: String = "",
    )

    private val _state = MutableStateFlow(UiState())
    val state = _state.asStateFlow()

    /**
     * Order id to open once the next loadOrders succeeds; 0 means none.
     */
    private var pendingOpenId: Long = 0

    /** onShow：counts + orders；openId>0 时加载完自动打开对应订单详情面板 */
    fun onShow(openId: Long) {
        // Only a positive id is stored, so onShow(0) keeps an id that is still waiting.
        if (openId > 0) pendingOpenId = openId
        // Counts and orders load in separate coroutines, and either can finish first.
        loadCounts()
        loadOrders()
    }

    fun loadCounts() {
        viewModelScope.launch {
            try {
                // On failure the previous counts stay on screen with no message.
                val c = ServiceLocator.storeAApi.pendingVerifyCount()
                _state.update { it.copy(counts = c) }
            } catch (_: Exception) {}
        }
    }

    fun loadOrders() {
        // loading is set before the request starts so the list shows busy at once; it is cleared
        // on success or in the catch.
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            try {
                val resp = ServiceLocator.ordersApi.list(
                    tab = "pending_verify",
                    order = "desc",
                )
                // 按 verifyStatus 分两 Tab：rejected = 不通过；pending 排除 rejected
                val rejectedTab = _state.value.activeTab == "rejected"
                // The active tab is read when the response arrives, so a tab switch made during
                // the request filters by the newer tab.
                val filtered = resp.list.filter {
                    if (rejectedTab) it.verifyStatus == "rejected"
                    else it.verifyStatus != "rejected"
                }
                _state.update {
                    it.copy(
                        orders = filtered,
                        filteredOrders = applyFilter(filtered, it.keyword),
                        loading = false,
                    )
                }
                val pid = pendingOpenId
                if (pid > 0) {
                    // Cleared before opening so a later reload does not reopen the same order.
                    pendingOpenId = 0
                    // Searched in the full response, not the filtered list, so the target is found
                    // even when it belongs to the other tab.
                    val target = resp.list.firstOrNull { it.id == pid }
                    if (target != null) {
                        val wantTab = if (target.verifyStatus == "rejected") "rejected" else "pending"
                        // If the target sits in the other tab, the tab is switched and the same
                        // response is refiltered with no second request.
                        if (wantTab != _state.value.activeTab) {
                            _state.update { s ->
                                val f = resp.list.filter {
                                    if (wantTab == "rejected") it.verifyStatus == "rejected"
                                    else it.verifyStatus != "rejected"
                                }
                                s.copy(activeTab = wantTab, orders = f,
                                    filteredOrders = applyFilter(f, s.keyword))
                            }
                        }
                        // openDetail launches its own coroutine, so the list update above is
                        // already visible when the panel opens.
                        openDetail(pid)
                    }
                }
            } catch (_: Exception) {
                // The lists keep their previous contents when the request fails.
                _state.update { it.copy(loading = false) }
            }
        }
    }

    fun onTab(key: String) {
        // Tapping the tab that is already active does not reload.
        if (key == _state.value.activeTab) return
        _state.update { it.copy(activeTab = key) }
        loadOrders()
    }

    fun onSearch(keyword: String) {
        // Filters the cached orders only; no network call.
        _state.update { it.copy(keyword = keyword, filteredOrders = applyFilter(it.orders, keyword)) }
    }

    private fun applyFilter(orders: List<OrderItem>, kw: String): List<OrderItem> {
        // Matching is trimmed and case-insensitive on name or phone. For example, " Li " becomes
        // "li" and matches "Lisa". An empty keyword returns the list unchanged.
        val t = kw.trim().lowercase()
        if (t.isEmpty()) return orders
        return orders.filter {
            it.customerName.lowercase().contains(t) ||
                it.customerPhone.lowercase().contains(t)
        }
    }

    /**
     * 套餐履约初始化（仅 self），
     * 返回 (fulfillType, usableBindings, storeBindingIndex)。
     */
    private fun fulfillInit(
        self: VerifySelfPackageOption,
        currentStoreBId: Long,
    ): Triple<String, List<StoreBindingRow>, Int> {
        // Only usable bindings are kept. The display text is storeBName, or storeBId when the name
        // is blank, followed by the package name and item name when those are not blank.
        val usable = self.storeBindings.filter { it.usable }.map {
            val tag = if (it.isDefault) "" else ""
            val pkg = if (!it.packageName.isNullOrBlank()) "${it.packageName}" else ""
            val item = if (!it.packageItemName.isNullOrBlank()) "${it.packageItemName}" else ""
            StoreBindingRow(it, "${it.storeBName.ifBlank { "${it.storeBId}" }}$tag$pkg$item")
        }
        val hasBindings = usable.isNotEmpty()

        // 默认履约：非拍摄师即预选 storeB；已不可用/未分配则回落到另一种方式
        var def = if (self.defaultFulfill == "photographer") "photographer" else "storeB"
        if (def == "storeB" && (!self.fulfillStoreB || !hasBindings)) {
            def = if (self.fulfillPhotographer) "photographer" else ""
        }
        // A photographer default that is not enabled moves to storeB when bindings exist, and to
        // "" otherwise.
        if (def == "photographer" && !self.fulfillPhotographer) {
            def = if (hasBindings) "storeB" else ""
        }

        // 绑定默认选中：沿用原履约 storeBId（仍可用），否则「默认」，再否则第一项
        val defBind = usable.indexOfFirst { it.binding.storeBId == currentStoreBId }
            .takeIf { it >= 0 } ?: usable.indexOfFirst { it.binding.isDefault }.takeIf { it >= 0 }
            ?: if (usable.isNotEmpty()) 0 else -1

        return Triple(def, usable, defBind)
    }

    /** 取订单详情 → 初始化表单/套餐/履约 → 取凭证图 → 打开面板 */
    fun openDetail(id: Long) {
        viewModelScope.launch {
            try {
                // Any exception in this block aborts the whole open, and the panel stays as it
                // was.
                val d = ServiceLocator.ordersApi.detail(id = id).order
                val shots = parseShots(d)
                // makeupTime 可能为 "YYYY-MM-DD HH:mm"（具体时间）或 "YYYY-MM-DD"（待约定占位）
                val makeupDate = d.makeupTime?.take(10) ?: ""
                // A clock is taken only when the text is at least 16 characters long with ':' at
                // index 13. A value ending in "09:30" gives "09:30" and specific mode. One ending
                // in "00:00" gives "" and negotiate mode, matching what approveSubmit writes for
                // negotiate.
                val clock = d.makeupTime?.let { mt ->
                    if (mt.length >= 16 && mt.getOrNull(13) == ':' && mt.substring(11, 16) != "00:00") mt.substring(11, 16) else ""
                } ?: ""
                val specific = clock.isNotEmpty()
                val form = VerifyForm(
                    customerName = d.customerName,
                    customerPhone = d.customerPhone,
                    customerWechat = d.customerWechat.orEmpty(),
                    customerBackupPhone = d.customerBackupPhone.orEmpty(),
                    shootDate = makeupDate,
                    shootClock = clock,
                    shootTimeMode = if (specific) "specific" else "negotiate",
                    remark = d.remark.orEmpty(),
                    amount = d.amount?.toString() ?: "",
                )
                // 可选套餐：platform（平台）+ self（自助），不含当前
                val opts = ServiceLocator.ordersApi.listVerifyPackageOptions(id = id)
                // The order's current package is removed so it only appears as the keep entry.
                val items = opts.items.filter { it.onlinePackageId != d.onlinePackageId }
                // 套餐选项：保持原套餐（默认）在前
                val assignOptions = buildList {
                    // keep is added first, so assignIndex 0 always means leave the package
                    // unchanged.
                    add(AssignOption("keep", "keep", "保持原套餐"))
                    items.mapTo(this) {
                        AssignOption(
                            key = (if (it.type == "self") "self:" else "platform:") + it.onlinePackageId,
                            type = it.type,
                            label = it.name,
                            onlinePackageId = it.onlinePackageId,
                            amount = it.suggestedAmount,
                            option = if (it.type == "self") it else null,
                        )
                    }
                }

                // 仅 self 套餐才初始化 Tab/绑定；人像自助套餐固定 photographer
                val opt0 = assignOptions.getOrNull(0)
                var fulfillType = ""
                var storeBindings: List<StoreBindingRow> = emptyList()
                var bindingIndex = -1
                val initSelf = opt0?.type == "self" && opt0.option != null
                if (initSelf && opt0!!.option!!.serviceType == "makeup") {
                    fulfillType = "photographer"
                } else if (initSelf) {
                    val (def, usable, defBind) = fulfillInit(opt0!!.option!!, d.storeBId ?: 0L)
                    fulfillType = def; storeBindings = usable; bindingIndex = defBind
                }

                // The id 0 entry is put first so index 0 means no artist. approveSubmit then sends
                // id 0 for it.
                val makeupArtists =
                    listOf(VerifyMakeupArtist(id = 0, name = "不指派", avatar = "")) +
                            opts.makeupArtists
                val curArtist = d.makeupArtistId ?: 0L
                val makeupArtistIndex =
                    if (curArtist > 0)
                        // An assigned artist missing from the returned list falls back to index 0.
                        makeupArtists.indexOfFirst { it.id == curArtist }.coerceAtLeast(0)
                    else 0
                // assignIndex is reset to 0 (keep) and approving is cleared for each newly opened
                // order.
                _state.update {
                    it.copy(
                        detail = d,
                        shots = shots,
                        assignOptions = assignOptions,
                        assignIndex = 0,
                        makeupOptions = makeupArtists,
                        makeupIndex = makeupArtistIndex,
                        fulfillType = fulfillType,
                        storeBindings = storeBindings,
                        storeBindingIndex = bindingIndex,
                        form = form,
                        approving = false,
                        showRejectInput = null,
                        panelOpen = true,
                    )
                }
            } catch (_: Exception) {
            }
        }
    }

    private fun parseShots(d: OrderItem): List<ShotRow> {
        // Only a JsonArray is read; any other shape yields no images.
        val arr = d.verifyEvidence as? JsonArray ?: return emptyList()
        return arr.mapNotNull { el ->
            val obj = el as? JsonObject ?: return@mapNotNull null
            // toString on a JSON string keeps its quotes, which trim('"') strips. Entries missing
            // kind or url are dropped.
            val kind = obj["kind"]?.toString()?.trim('"') ?: return@mapNotNull null
            val url = obj["url"]?.toString()?.trim('"') ?: return@mapNotNull null
            // An unknown kind is shown with its raw key as the label.
            val label = when (kind) {
                "order_detail" -> "线上订单详情"
                "account" -> ""
                "verify_code" -> "带店名的核验码"
                else -> kind
            }
            ShotRow(kind, label, url)
        }
    }

    fun closePanel() {
        // Only the detail and option fields are reset. The form is overwritten by the next
        // openDetail.
        _state.update {
            it.copy(
                panelOpen = false, detail = null, shots = emptyList(),
                assignOptions = emptyList(), assignIndex = 0,
                makeupOptions = emptyList(), makeupIndex = 0,
                fulfillType = "", storeBindings = emptyList(), storeBindingIndex = -1,
            )
        }
        // Reloading lets an order whose status changed move to the right tab and updates the
        // counts.
        loadCounts(); loadOrders()
    }

    fun onPickMakeup(index: Int) {
        // An out-of-range index is ignored.
        if (_state.value.makeupOptions.getOrNull(index) == null) return
        _state.update { it.copy(makeupIndex = index) }
    }

    fun onPickAssign(index: Int) {
        // An out-of-range index is ignored.
        val opt = _state.value.assignOptions.getOrNull(index) ?: return
        // 非 keep（平台/自助）→ 套餐金额写入收款；keep → 沿用收款
        val amtAutoApply = opt.type != "keep"
        val formNew = if (amtAutoApply) {
            // A platform or self choice overwrites the amount with suggestedAmount, so 199.0
            // becomes "199.0". Choosing keep leaves whatever the user typed.
            _state.value.form.copy(amount = opt.amount.toString())
        } else _state.value.form

        // 自助套餐初始化履约 Tab/绑定；人像套餐或非自助（升级/平台）→ 清空履约
        var fulfillType = ""
        var storeBindings: List<StoreBindingRow> = emptyList()
        var bindingIndex = -1
        // Fulfillment is recomputed on every pick, so switching packages resets it. 0L is passed
        // so the default or first binding is preselected, not the order's current store.
        if (opt.type == "self" && opt.option != null &&
            opt.option.serviceType != "makeup"
        ) {
            val (def, usable, defBind) = fulfillInit(opt.option, 0L)
            fulfillType = def; storeBindings = usable; bindingIndex = defBind
        }

        _state.update {
            it.copy(
                assignIndex = index,
                form = formNew,
                fulfillType = fulfillType,
                storeBindings = storeBindings,
                storeBindingIndex = bindingIndex,
            )
        }
    }

    /** Tab：photographer（自己拍）/ storeB（下摄） */
    fun onFulfill(type: String) {
        // The type is stored as given; approveSubmit compares it with the order's original
        // fulfillment.
        _state.update { it.copy(fulfillType = type) }
    }

    fun onPickStoreBinding(index: Int) {
        // The index is not range-checked here; approveSubmit reads it with getOrNull.
        _state.update { it.copy(storeBindingIndex = index) }
    }

    fun onForm(field: String, value: String) {
        // Unknown field names leave the form unchanged. shootTimeMode is changed only through
        // onTimeMode.
        _state.update { s ->
            s.copy(
                form = when (field) {
                    "customerName" -> s.form.copy(customerName = value)
                    "customerPhone" -> s.form.copy(customerPhone = value)
                    "customerWechat" -> s.form.copy(customerWechat = value)
                    "customerBackupPhone" -> s.form.copy(customerBackupPhone = value)
                    "shootDate" -> s.form.copy(shootDate = value)
                    "shootClock" -> s.form.copy(shootClock = value)
                    "amount" -> s.form.copy(amount = value)
                    "remark" -> s.form.copy(remark = value)
                    else -> s.form
                },
            )
        }
    }

    /** 化妆时间模式：specific 具体时间 / negotiate 待约定（切到待约定时清掉已选时间） */
    fun onTimeMode(mode: String) {
        _state.update { s ->
            s.copy(
                form = s.form.copy(
                    shootTimeMode = mode,
                    shootClock = if (mode == "negotiate") "" else s.form.shootClock,
                ),
            )
        }
    }

    fun preview(url: String) {
        _state.update { it.copy(previewUrl = url) }
    }

    fun closePreview() {
        _state.update { it.copy(previewUrl = null) }
    }

    fun openRejectInput(orderId: Long) {
        _state.update { it.copy(showRejectInput = orderId) }
    }

    fun closeRejectInput() {
        _state.update { it.copy(showRejectInput = null) }
    }

    /** 不通过 → 校验原因后提交 */
    fun reject(orderId: Long, reasonRaw: String) {
        // The length limit is checked after trimming and counts UTF-16 chars.
        val reason = reasonRaw.trim()
        if (reason.isEmpty()) { AppEvents.toast("请填写不通过的原因"); return }
        if (reason.length > 200) { AppEvents.toast("原因不能超过 200 个字"); return }
        _state.update { it.copy(rejecting = true) }
        viewModelScope.launch {
            try {
                ServiceLocator.ordersApi.verifyReject(orderId = orderId, reason = reason)
                AppEvents.toast("已退回顾客（不通过）")
                _state.update { it.copy(rejecting = false, showRejectInput = null) }
                // closePanel reloads the list so the rejected order shows under the rejected tab.
                closePanel()
            } catch (e: Exception) {
                AppEvents.toast(e.message ?: "操作失败")
                _state.update { it.copy(rejecting = false) }
            }
        }
    }

    /** 同意上卡 → 确认弹窗（含妆容 + 多个化妆师候选且未选化妆师）→ approveSubmit */
    fun approve() {
        val s = _state.value
        val d = s.detail ?: return
        if (s.approving) return
        // "both" also includes makeup, so it needs an artist too.
        val needsMakeup = d.serviceType == "makeup" || d.serviceType == "both"
        // A missing or placeholder selection gives 0.
        val makeupId = s.makeupOptions.getOrNull(s.makeupIndex)?.id ?: 0L
        // 含妆容且有多个化妆师候选而未选定 → 先弹确认
        if (needsMakeup && s.makeupOptions.size > 1 && makeupId == 0L) {
            _state.update { it.copy(needMakeupConfirm = true) }
            return
        }
        approveSubmit()
    }

    fun dismissMakeupConfirm() = _state.update { it.copy(needMakeupConfirm = false) }
    /**
     * Submits with the placeholder selected, so makeupArtistId is sent as 0.
     */
    fun approveWithoutMakeup() {
        _state.update { it.copy(needMakeupConfirm = false) }
        approveSubmit()
    }

    private fun approveSubmit() {
        val s = _state.value
        val d = s.detail ?: return
        // Checked again because approveSubmit is also reached through approveWithoutMakeup.
        if (s.approving) return
        val f = s.form

        // 校验
        val name = f.customerName.trim()
        if (name.isEmpty()) { AppEvents.toast("请填写顾客姓名"); return }
        // Accepts exactly 11 digits starting with 1.
        if (!Regex("^1\\d{10}$").matches(f.customerPhone.trim())) {
            AppEvents.toast("请填写正确的顾客手机号"); return
        }
        if (f.customerBackupPhone.trim().isNotEmpty() &&
            !Regex("^1\\d{10}$").matches(f.customerBackupPhone.trim())
        ) { AppEvents.toast("备用手机号格式不正确"); return }
        // 日期必填；具体时间模式还须选时间
        val specific = f.shootTimeMode == "specific"
        if (f.shootDate.isEmpty()) {
            AppEvents.toast(if (specific) "请选择化妆日期与具体时间" else "请选择化妆日期（具体时间可待商议）")
            return
        }
        if (specific && f.shootClock.isEmpty()) { AppEvents.toast("请选择具体时间"); return }
        // Text such as "abc" parses to null, and negative amounts are rejected too.
        val amt = f.amount.toDoubleOrNull()
        if (amt == null || amt < 0) { AppEvents.toast("订单金额不正确"); return }

        // 只传变更字段（JsonObject）
        val b = buildJsonObject {
            // Each value is compared with the original, where nullable originals are read as "",
            // so unchanged fields are left out of the body.
            putIfChanged("customerName", name, d.customerName)
            putIfChanged("customerPhone", f.customerPhone.trim(), d.customerPhone)
            putIfChanged("customerWechat", f.customerWechat.trim(), d.customerWechat ?: "")
            putIfChanged("customerBackupPhone", f.customerBackupPhone.trim(), d.customerBackupPhone ?: "")
            // 具体时间拼 "YYYY-MM-DD HH:mm"；待约定只送日期（零点，时间待商议）
            val newMakeupTime = when {
                specific -> "${f.shootDate} ${f.shootClock}"
                f.shootDate.isNotEmpty() -> "${f.shootDate} 00:00"
                else -> ""
            }
            putIfChanged("makeupTime", newMakeupTime, d.makeupTime ?: "")
            putIfChanged("remark", f.remark.trim(), d.remark ?: "")
            // A null original amount never equals amt, so amount is then always sent.
            if (amt != d.amount) put("amount", amt)

            // 套餐变更（平台 + 自助），keep = 不变动
            val selAssign = s.assignOptions.getOrNull(s.assignIndex)
            // Only a changed self package counts here, because only self packages carry
            // fulfillment settings.
            val assignChanged = selAssign?.type == "self" &&
                selAssign.onlinePackageId != d.onlinePackageId
            if (selAssign != null && selAssign.type != "keep" &&
                selAssign.onlinePackageId != d.onlinePackageId
            ) {
                put("onlinePackageId", selAssign.onlinePackageId)
            }
            // 履约：换了自助套餐，或改了拍摄方式/门店 → 显式提交
            //   人像套餐(serviceType==makeup)原履约视为空
            val origFulfill = if (d.serviceType != "makeup") {
                if ((d.storeBId ?: 0L) > 0) "storeB" else "photographer"
            } else ""
            val selTab = s.fulfillType
            val storeBSel = s.storeBindings.getOrNull(s.storeBindingIndex)
            // Example: the original is storeB with store 5, and the user keeps the storeB tab but
            // picks store 8. fulfillChanged is false but storeBChanged is true, so fulfillType and
            // storeBId 8 are sent.
            val fulfillChanged = selTab != origFulfill
            val curBindSB = d.storeBId
            val storeBChanged = selTab == "storeB" && storeBSel != null &&
                (curBindSB == null || storeBSel.binding.storeBId != curBindSB)
            // An empty selTab sends nothing, even when it differs from the original.
            if (selTab.isNotEmpty() && (assignChanged || fulfillChanged || storeBChanged)) {
                put("fulfillType", selTab)
                if (selTab == "storeB" && storeBSel != null) put("storeBId", storeBSel.binding.storeBId)
            }

            // 化妆师（人像或套餐含妆容）
            if (d.serviceType == "makeup" || d.serviceType == "both") {
                // 不选 = 0 待定
                if (s.makeupOptions.isNotEmpty()) {
                    val sel = s.makeupOptions.getOrNull(s.makeupIndex)
                    put("makeupArtistId", sel?.id ?: 0L)
                }
            }

        }

        // approving is set only after validation passes, so a failed check never blocks the
        // button.
        _state.update { it.copy(approving = true) }
        // 核验同意提交 + 结果 Toast 话术
        viewModelScope.launch {
            try {
                val r = ServiceLocator.ordersApi.verifyApprove(orderId = d.id, body = b)
                val parts = mutableListOf<String>()
                if (r.fulfillType == "photographer") parts.add("需指派拍摄师")
                if (r.fulfillType == "storeB") parts.add("已下单至门店端预约")
                if (r.storeANeedAssign) parts.add("需当店摄影师接单")
                // Example: fulfillType storeB with storeANeedAssign true toasts
                // "已同意上卡（已下单至门店端预约、需当店摄影师接单）".
                AppEvents.toast("已同意上卡" + if (parts.isEmpty()) "" else "（${parts.joinToString("、")}）")
                closePanel()
            } catch (_: Exception) {
            } finally {
                _state.update { it.copy(approving = false) }
            }
        }
    }

    /**
     * Adds the key only when the new value differs from the original string.
     */
    private fun JsonObjectBuilder.putIfChanged(key: String, value: String, orig: String) {
        if (value != orig) put(key, value)
    }
}
