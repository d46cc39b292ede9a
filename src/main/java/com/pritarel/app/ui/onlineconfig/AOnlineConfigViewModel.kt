/*
 * Backs the online package screen: one UiState lives in a StateFlow, and every action replaces it
 * through update with copies. load fetches the QR token, existing bindings, self-run packages and
 * channels from storeAApi, and the form actions refer back to those lists by index. Owner-only
 * actions check isCs, which load copies from the session, before opening a panel or confirm
 * dialog. saveBinding validates the form and sends it, then closes the panel and calls load again.
 * copyToken does nothing until the companion appContext is assigned.
 */
package com.pritarel.app.ui.onlineconfig

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppConfig
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.ChannelOption
import com.pritarel.app.data.model.OnlinePackageBinding
import com.pritarel.app.util.Format
import java.net.URLEncoder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 线上套餐配置：二维码管理，以及自营套餐与线上渠道套餐的绑定（一次可配多个渠道套餐）。
 */
class AOnlineConfigViewModel : ViewModel() {

    /**
     * panelId 0 means the panel adds new bindings, and a positive value is the id of the binding
     * being edited. showDeleteConfirm holds the row awaiting delete confirmation, and null means
     * no dialog is shown.
     */
    data class UiState(
        val loading: Boolean = true,
        val isCs: Boolean = false,
        val qrToken: String = "",
        val refreshingQr: Boolean = false,
        val previewQrUrl: String? = null,
        val showRefreshQrConfirm: Boolean = false,
        val packages: List<OnlinePackageBinding> = emptyList(),
        val selfPackages: List<SelfPackageOptionView> = emptyList(),
        val channels: List<ChannelOption> = emptyList(),
        val panelOpen: Boolean = false,
        val panelId: Long = 0L,
        val form: OnlineConfigForm = OnlineConfigForm(),
        val saving: Boolean = false,
        val showDeleteConfirm: OnlinePackageBinding? = null,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Source of BindingEntry keys. openAdd resets it to 1 and addEntry increments it before use,
     * so an add form with two extra rows holds keys 1, 2 and 3.
     */
    private var entryKeySeq = 1

    fun load() {
        // isCs is set before the request starts, so the role checks work even if the fetch fails.
        _state.update { it.copy(loading = true, isCs = ServiceLocator.session.state.value.isStoreACs) }
        viewModelScope.launch {
            try {
                val d = ServiceLocator.storeAApi.onlineConfig()
                _state.update {
                    it.copy(
                        loading = false,
                        qrToken = d.qrToken,
                        // 按是否关联自营套餐标记绑定类型
                        packages = d.packages.map { it.copy(targetType = if (it.storeAPackageId != null) "storeAPackage" else "storePackage") },
                        selfPackages = d.selfPackages.map { opt ->
                            SelfPackageOptionView(
                                id = opt.id,
                                display = "${opt.name}（${serviceText(opt.serviceType)}）· ¥${Format.money(opt.price)}${if (opt.status == "off") "（已下架）" else ""}",
                            )
                        },
                        channels = d.channels,
                    )
                }
            } catch (_: Exception) {
                // A failed fetch only clears loading and keeps the lists from the previous state.
                _state.update { it.copy(loading = false) }
            }
        }
    }

    fun previewQr() {
        val token = _state.value.qrToken
        if (token.isNotBlank()) {
            // The token is URL-encoded so that characters such as + or & cannot change the query.
            _state.update { it.copy(previewQrUrl = AppConfig.BASE_URL + "/api/img/store-qr.png?token=" + URLEncoder.encode(token, "UTF-8")) }
        }
    }

    fun closeQrPreview() = _state.update { it.copy(previewQrUrl = null) }

    /** 复制当前二维码内容（qrToken）到剪贴板 */
    fun copyToken() {
        val token = _state.value.qrToken
        if (token.isEmpty()) return
        // The method returns silently if there is no token, no context, or no clipboard service.
        val ctx = appContext ?: return
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        cm.setPrimaryClip(ClipData.newPlainText("qrToken", token))
        AppEvents.toast("二维码内容已复制")
    }

    /** 打开刷新二维码确认 */
    fun askRefreshQr() {
        val s = _state.value
        if (s.isCs) { AppEvents.toast("仅店主可修改，请切换为店主身份"); return }
        // A tap while a refresh is already running is ignored.
        if (s.refreshingQr) return
        _state.update { it.copy(showRefreshQrConfirm = true) }
    }

    fun closeRefreshConfirm() = _state.update { it.copy(showRefreshQrConfirm = false) }

    /** 生成新二维码 */
    fun refreshQr() {
        // refreshQr itself has no isCs check; the owner check sits in askRefreshQr, which opens
        // the confirm dialog that leads here.
        _state.update { it.copy(refreshingQr = true, showRefreshQrConfirm = false) }
        viewModelScope.launch {
            try {
                val el = ServiceLocator.storeAApi.refreshQrToken()
                // toString on a JSON string primitive keeps its quotes, so they are trimmed. A
                // non-object response or a missing key gives an empty token, and previewQr and
                // copyToken then do nothing.
                val token = (el as? JsonObject)?.get("qrToken")?.toString()?.trim('"') ?: ""
                _state.update { it.copy(qrToken = token, refreshingQr = false) }
                AppEvents.toast("已生成新二维码")
            } catch (_: Exception) {
                _state.update { it.copy(refreshingQr = false) }
            }
        }
    }

    fun openAdd() {
        val s = _state.value
        if (s.isCs) { AppEvents.toast("仅店主可修改，请切换为店主身份"); return }
        // The form defaults to the first package without the off-shelf marker. If every package is
        // off-shelf, or the list is empty, the panel stays closed.
        val firstOn = s.selfPackages.indexOfFirst { !it.display.contains("已下架") }
        if (firstOn < 0) {
            AppEvents.toast("请先到「自营套餐」上架套餐"); return
        }
        entryKeySeq = 1
        // A new form starts switched on, with a single empty entry whose key is 1.
        _state.update { it.copy(panelOpen = true, panelId = 0L, saving = false,
            form = OnlineConfigForm(selfIndex = if (firstOn >= 0) firstOn else 0, on = true,
                entries = listOf(BindingEntry(key = 1)))) }
    }

    fun openEdit(row: OnlinePackageBinding) {
        val s = _state.value
        if (s.isCs) { AppEvents.toast("仅店主可修改，请切换为店主身份"); return }
        // 仅 storeAPackage 绑定可编辑，旧版绑定提示删除后重新绑定
        if (row.targetType != "storeAPackage") {
            AppEvents.toast("旧版摄影店套餐绑定，请删除后改为绑定自营套餐")
            return
        }
        // If the binding's channel or package is no longer listed, the form falls back to index 0.
        val ci = s.channels.indexOfFirst { it.value == row.channel }.coerceAtLeast(0)
        var si = s.selfPackages.indexOfFirst { it.id == row.storeAPackageId }
        if (si < 0) si = 0
        _state.update {
            it.copy(
                panelOpen = true, panelId = row.id, saving = false,
                form = OnlineConfigForm(selfIndex = si, on = row.status != "off",
                    entries = listOf(BindingEntry(key = 1, channelIndex = ci, name = row.name, price = row.price.toString()))),
            )
        }
    }

    fun closePanel() = _state.update { it.copy(panelOpen = false, panelId = 0L, saving = false) }

    fun onSelfPackage(index: Int) = _state.update { it.copy(form = it.form.copy(selfIndex = index)) }

    fun toggleOn() = _state.update { it.copy(form = it.form.copy(on = !it.form.on)) }

    fun onEntryChannel(index: Int, channelIndex: Int) = _state.update {
        // Only the entry at index changes, so an out-of-range index leaves the list as it was.
        val entries = it.form.entries.mapIndexed { i, e -> if (i == index) e.copy(channelIndex = channelIndex) else e }
        it.copy(form = it.form.copy(entries = entries))
    }

    /**
     * An unknown field name leaves every entry unchanged.
     */
    fun onEntryInput(index: Int, field: String, value: String) = _state.update {
        val entries = it.form.entries.mapIndexed { i, e ->
            when (field) {
                "name" -> if (i == index) e.copy(name = value) else e
                "price" -> if (i == index) e.copy(price = value) else e
                else -> e
            }
        }
        it.copy(form = it.form.copy(entries = entries))
    }

    fun addEntry() {
        // The form holds at most 20 entries, and the 21st add only shows a toast.
        if (_state.value.form.entries.size >= 20) { AppEvents.toast("一次最多添加 20 个渠道套餐"); return }
        entryKeySeq += 1
        _state.update { it.copy(form = it.form.copy(entries = it.form.entries + BindingEntry(key = entryKeySeq))) }
    }

    fun removeEntry(index: Int) = _state.update {
        // The last remaining entry cannot be removed.
        if (it.form.entries.size <= 1) it
        else it.copy(form = it.form.copy(entries = it.form.entries.filterIndexed { i, _ -> i != index }))
    }

    fun saveBinding() {
        val s = _state.value
        if (s.saving) return
        val sp = s.selfPackages.getOrNull(s.form.selfIndex)
            ?: return AppEvents.toast("请选择要绑定的自营套餐")
        // Because mapIndexed is inline, each return exits saveBinding at the first invalid entry
        // and nothing is sent. For example, a blank name in the second entry shows "请填写第 2
        // 个线上套餐名".
        val rows = s.form.entries.mapIndexed { i, e ->
            val ch = s.channels.getOrNull(e.channelIndex)?.value?.takeIf { it.isNotEmpty() }
                ?: return AppEvents.toast("请选择第 ${i + 1} 个线上渠道")
            val nm = e.name.trim()
            if (nm.isEmpty()) return AppEvents.toast("请填写第 ${i + 1} 个线上套餐名")
            // The price must parse as a number and not be negative, so "0" is accepted while "-1"
            // and "abc" are rejected.
            val pr = e.price.toDoubleOrNull()?.takeIf { !(it < 0.0) }
                ?: return AppEvents.toast("请填写第 ${i + 1} 个正确的线上售价")
            Triple(ch, nm, pr)
        }
        val status = if (s.form.on) "on" else "off"
        // saving is set before launching, so a repeated tap returns early at the saving check.
        _state.update { it.copy(saving = true) }
        viewModelScope.launch {
            try {
                // In edit mode only the first row is sent, together with the package id and
                // status. In add mode all rows go out in one batch call that shares one status.
                if (s.panelId > 0) {
                    val r = rows.first()
                    ServiceLocator.storeAApi.updateOnlinePackage(s.panelId, buildJsonObject {
                        put("channel", r.first); put("name", r.second); put("price", r.third)
                        put("storeAPackageId", sp.id); put("status", status)
                    })
                } else {
                    val entries = buildJsonArray {
                        rows.forEach { r -> add(buildJsonObject { put("channel", r.first); put("name", r.second); put("price", r.third) }) }
                    }
                    ServiceLocator.storeAApi.batchBindOnlinePackages(sp.id, entries, status)
                }
                AppEvents.toast("已保存")
                // The panel closes and the list reloads only on success. A failure leaves the
                // panel open, and finally re-enables saving in both cases.
                closePanel()
                load()
            } catch (_: Exception) {
            } finally {
                _state.update { it.copy(saving = false) }
            }
        }
    }

    fun askDelete(row: OnlinePackageBinding) {
        if (_state.value.isCs) { AppEvents.toast("仅店主可修改，请切换为店主身份"); return }
        _state.update { it.copy(showDeleteConfirm = row) }
    }

    fun closeDeleteConfirm() = _state.update { it.copy(showDeleteConfirm = null) }

    fun deleteBinding(id: Long) {
        // The dialog closes before the request, and the list reloads only if the delete succeeds.
        _state.update { it.copy(showDeleteConfirm = null) }
        viewModelScope.launch {
            try {
                ServiceLocator.storeAApi.deleteOnlinePackage(id)
                AppEvents.toast("已删除")
                load()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Unknown service types are shown as their raw value.
     */
    private fun serviceText(t: String) = when (t) {
        "makeup" -> "纯妆造"
        "photography" -> "纯摄影"
        "both" -> "妆造+摄影"
        else -> t
    }

    companion object {
        /**
         * This static context is what copyToken reads to reach the clipboard service.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile var appContext: Context? = null
    }
}
