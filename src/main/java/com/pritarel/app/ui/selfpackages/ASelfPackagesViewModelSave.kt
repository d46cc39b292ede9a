/*
 * Saves the self-package panel. For a new package whose cover is an /api/img/ path, it first
 * downloads that image, checks it, and swaps a cover string built off the main thread into both
 * the payload and the form. It then persists through the create, update and preset calls with a
 * callback. That callback records the returned id and sets a local flag that the error branch
 * reads.
 */
package com.pritarel.app.ui.selfpackages

import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.jvm.internal.Ref

internal suspend fun ASelfPackagesViewModel.saveSelfPackage(payload: JsonObject, s: ASelfPackagesViewModel.UiState) {
    // Rebinding as a var lets the cover step rebuild the payload without touching the caller's
    // object.
    var payload = payload
    // A Ref is used so the callback can set it and the catch block can still read it.
    val saved = Ref.BooleanRef()
    try {
        // 新建套餐且封面为 /api/img/ 引用时：保存前先拉取图片，在后台线程编码后写入 payload 与表单；
        // 拉取失败则中止保存。表单封面更新后，再次保存不会重复拉取。
        if (s.panelId == 0L && s.form.cover.startsWith("/api/img/")) {
            val dl = ServiceLocator.api.download(s.form.cover)
            // The header name is matched case-insensitively. "image/png; charset=x" becomes
            // "image/png", and a missing header becomes empty, which fails the check below.
            val mt = dl.headers.entries.firstOrNull { it.key.equals("Content-Type", true) }?.value
                ?.substringBefore(';')?.trim().orEmpty()
            if (!mt.startsWith("image/") || dl.bytes.isEmpty()) error("预设封面加载失败，请重试或重新选图")
            val cover = withContext(Dispatchers.Default) { coverDataUri(mt, dl) }
            payload = JsonObject(payload + ("cover" to JsonPrimitive(cover)))
            _state.update { it.copy(form = it.form.copy(cover = cover)) }
        }
        val sdk = ServiceLocator.storeAApi
        persistSelfPackage(s.panelId, payload, s.form.isPreset, sdk::createSelfPackage, sdk::updateSelfPackage, sdk::setSelfPackagePreset) { id -> markPanelSaved(saved, id) }
        AppEvents.toast("已保存")
        _state.update { it.copy(panelOpen = false, panelId = 0L, panelVersion = it.panelVersion + 1, saveError = "", presetPending = false) }   // 关闭当前面板并刷新外部列表
        load()
    } catch (ce: CancellationException) {
        // Rethrowing keeps a cancelled save from being shown as a failure.
        throw ce
    } catch (e: MissingSelfPackageId) {
        // 已写入但未返回新 ID：提示用户刷新确认，避免重复新建
        val msg = e.message ?: ""
        _state.update { it.copy(saveError = msg, creationUnconfirmed = true) }
        AppEvents.toast(msg)
    } catch (e: Exception) {
        // Here panelId is the id that markPanelSaved stored, so the next save updates this
        // package.
        val msg = if (saved.element) "套餐 #${_state.value.panelId} 已保存，预设设置失败。输入已保留，再次保存将更新同一套餐。"
        else "保存失败，输入已保留：${e.message ?: "请检查网络后重试"}"
        _state.update { it.copy(saveError = msg) }
        AppEvents.toast(msg)
    } finally {
        _state.update { it.copy(saving = false) }
    }
}

internal fun ASelfPackagesViewModel.markPanelSaved(saved: Ref.BooleanRef, id: Long) {
    // presetPending stays set until a fully successful save clears it.
    saved.element = true
    _state.update { it.copy(panelId = id, presetPending = true) }
}
