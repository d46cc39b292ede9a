/*
 * Drives a refund review screen: load fetches refunds from the store API and turns each into a
 * display Row, and the resulting UiState is exposed as a read-only flow. Approve and reject go
 * through two steps. askApprove or askReject stores the target row so the page shows its dialog,
 * then confirmApprove or confirmReject clears that target and hands the refund id to doAction.
 * doAction holds a one-at-a-time lock in actingId, calls the API, shows a toast and reloads the
 * list.
 */
package com.pritarel.app.ui.refunds

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.RefundItem
import com.pritarel.app.data.remote.StoreAApi
import com.pritarel.app.util.Format
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 退款申请审核。列表字段见 RefundItem */
class RefundViewModel : ViewModel() {

    private val api: StoreAApi = ServiceLocator.storeAApi

    /** 列表行：已算好展示文本 */
    data class Row(
        val item: RefundItem,
        val amountText: String,
        val shootTimeText: String,
        val statusText: String
    )

    data class UiState(
        /** 列表（直接持有 item+展示文本） */
        val list: List<Row> = emptyList(),
        val loading: Boolean = true,
        /** 操作中的退款 id（同一时刻只允许一个操作） */
        val actingId: Long = 0L,
        /** 同意弹窗的目标 */
        val approveTarget: Row? = null,
        /** 拒绝弹窗的目标（拒绝原因由页面收集后传入） */
        val rejectTarget: Row? = null,
        /** 上次拉取失败：空列表时提示失败而不是「暂无」 */
        val loadFailed: Boolean = false
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /** 拉取退款列表 */
    fun load() {
        /**
         * Only the loading flag changes here, so the previous list stays on screen while the new
         * fetch runs.
         */
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            try {
                val res = api.refunds()
                _state.update { st ->
                    st.copy(
                        list = res.list.map { toRow(it) },
                        loading = false,
                        loadFailed = false
                    )
                }
            } catch (e: Exception) {
                // 失败时结束加载并记下失败，列表不动
                _state.update { it.copy(loading = false, loadFailed = true) }
            }
        }
    }

    /** 把后端 item 转成展示行（含金额、时间文本、状态文本；a_approved 且 storeBId=0 → 待本店终审） */
    private fun toRow(item: RefundItem): Row = Row(
        item = item,
        amountText = Format.formatMoney(item.amount),
        shootTimeText = Format.shootTimeText(item.shootTime),
        statusText = if (item.storeBId == 0L && item.status == "a_approved")
            "待本店终审" else Format.refundStatusText(item.status)
    )

    /** 点同意：弹二次确认，记住目标行 */
    fun askApprove(row: Row) {
        _state.update { it.copy(approveTarget = row) }
    }

    /** 点拒绝：弹原因输入，记住目标行 */
    fun askReject(row: Row) {
        _state.update { it.copy(rejectTarget = row) }
    }

    /** 关闭所有弹窗 */
    fun dismissDialogs() {
        _state.update { it.copy(approveTarget = null, rejectTarget = null) }
    }

    /** 确认同意退款；成功后 toast + 刷新 */
    fun confirmApprove() {
        // The approve target is cleared before doAction runs, so the dialog closes even if the
        // lock makes doAction return without acting.
        val target = _state.value.approveTarget ?: return
        _state.update { it.copy(approveTarget = null) }
        doAction(target.item.id, "approve", null)
    }

    /** 确认拒绝：reason 不能为空，否则 toast */
    fun confirmReject(reason: String) {
        val target = _state.value.rejectTarget ?: return
        val reasonTrim = reason.trim()
        // On a blank reason, rejectTarget is kept, so the reject dialog stays open for the user to
        // retry.
        if (reasonTrim.isEmpty()) {
            AppEvents.toast("请填写拒绝原因")
            return
        }
        _state.update { it.copy(rejectTarget = null) }
        doAction(target.item.id, "reject", reasonTrim)
    }

    /** 执行 approve/reject（actingId 防重入；成功 toast 按 storeBId 是否为 0 区分引导 → 刷新） */
    private fun doAction(id: Long, action: String, reason: String?) {
        // If another approve or reject is in flight, this call is dropped silently.
        if (_state.value.actingId != 0L) return
        _state.update { it.copy(actingId = id) }
        viewModelScope.launch {
            try {
                if (action == "reject") api.rejectRefund(id, reason ?: "") else api.approveRefund(id)
                // This reads the list as it was before the reload. If the id is not in the list,
                // the check gives false and an approval gets the wait-for-studio message.
                val isToB = _state.value.list.firstOrNull { it.item.id == id }?.item
                    ?.storeBId == 0L
                val msg = when (action) {
                    "approve" ->
                        if (isToB) "审核已通过，请线下办理退款" else "已同意，待摄影店审核"
                    else -> "已拒绝"
                }
                AppEvents.toast(msg)
                // load() starts its own coroutine, so the finally block frees the lock without
                // waiting for the refresh.
                load()
            } catch (_: Exception) {
                // 失败时不额外处理
            } finally {
                // 解除操作锁
                _state.update { it.copy(actingId = 0L) }
            }
        }
    }
}
