/*
 * Keeps the bill list screen's state in one UiState flow that the UI observes. The filter setters
 * and clearFilter change the type or dates and then call load. load fetches the list and both
 * totals for those filters and formats the money as text. initDates must run before clearFilter,
 * because clearFilter cuts the year and month out of maxDate. export asks the server for a file
 * with the same filters and gives its bytes to a callback, and the exporting flag stops a second
 * export from starting while one runs.
 */
package com.pritarel.app.ui.bills

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.BillItem
import com.pritarel.app.util.Format
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class BillsViewModel : ViewModel() {
    private val storeAApi = ServiceLocator.storeAApi

    data class UiState(
        val list: List<BillItem> = emptyList(),
        val totalWechatText: String = "¥0.00",
        val totalCreditText: String = "¥0.00",
        val count: Int = 0,
        val loading: Boolean = true,
        val type: String = "",
        val startDate: String = "",
        val endDate: String = "",
        val maxDate: String = "",
        val exporting: Boolean = false,
    )

    private val _state = MutableStateFlow(UiState())
    val state = _state.asStateFlow()
    private var loadSequence = 0L

    /** 初始化日期：结束日期=今天；开始日期=本月1日（仅首次） */
    fun initDates() {
        // maxDate is set only here, so a non-empty value means the dates are already set and any
        // dates the user picked are kept.
        if (_state.value.maxDate.isNotEmpty()) return
        val today = Format.todayStr()
        // Takes the first seven characters of today's string, which are assumed to be year and
        // month, and adds "-01".
        val firstOfMonth = "${today.substring(0, 7)}-01"
        _state.update { it.copy(startDate = firstOfMonth, endDate = today, maxDate = today) }
    }

    /** 按当前 type/startDate/endDate 筛选条件加载账单列表与汇总 */
    fun load() {
        // Filters are read here, before the coroutine starts, so the request uses the values from
        // the moment load() was called. Only the latest load's answer is shown: an older one that
        // answers late is dropped.
        val s = _state.value
        val sequence = ++loadSequence
        // loading becomes true at once, and a failed or outdated response still gets it cleared by
        // the latest load.
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            try {
                val res = storeAApi.bills(
                    type = s.type.ifEmpty { null },
                    startDate = s.startDate.ifEmpty { null },
                    endDate = s.endDate.ifEmpty { null },
                )
                if (sequence == loadSequence) _state.update {
                    it.copy(
                        list = res.list,
                        totalWechatText = Format.formatMoney(res.totalWechat),
                        totalCreditText = Format.formatMoney(res.totalCredit),
                        count = res.count,
                        loading = false,
                    )
                }
            } catch (_: Exception) {
                // On failure the previous list and totals stay on screen.
                if (sequence == loadSequence) _state.update { it.copy(loading = false) }
            }
        }
    }

    fun setType(type: String) { _state.update { it.copy(type = type) }; load() }

    /** 设置开始日期后重新加载 */
    fun setStartDate(v: String) { _state.update { it.copy(startDate = v) }; load() }

    /** 设置结束日期后重新加载 */
    fun setEndDate(v: String) { _state.update { it.copy(endDate = v) }; load() }

    /** 清除筛选：全部类型 + 本月1日至最大日期 */
    fun clearFilter() {
        // maxDate is empty until initDates runs, and substring(0, 7) would throw on it.
        val today = _state.value.maxDate
        val firstOfMonth = "${today.substring(0, 7)}-01"
        _state.update { it.copy(type = "", startDate = firstOfMonth, endDate = today) }
        load()
    }

    /**
     * 用当前筛选条件导出账单明细，结果交给 onSaved 保存
     */
    fun export(onSaved: (fileName: String, bytes: ByteArray, countHeader: String, capped: Boolean) -> Unit) {
        val s = _state.value
        // Extra taps are ignored while an export is running.
        if (s.exporting) return
        // This checks the list that is loaded now, which can be older than the filters if a load
        // has not finished.
        if (s.list.isEmpty()) {
            AppEvents.toast("当前筛选条件下暂无账单")
            return
        }
        _state.update { it.copy(exporting = true) }
        viewModelScope.launch {
            try {
                val r = storeAApi.exportBills(
                    type = s.type.ifEmpty { null },
                    startDate = s.startDate.ifEmpty { null },
                    endDate = s.endDate.ifEmpty { null },
                )
                val fileName = "账单明细_${SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())}.xlsx"
                onSaved(
                    fileName, r.bytes,
                    r.headers["x-export-count"] ?: "",
                    r.headers["x-export-capped"] == "1",
                )
            } catch (_: Exception) {
                // 失败静默
            } finally {
                // Runs on success and on failure, so the export button is always enabled again.
                _state.update { it.copy(exporting = false) }
            }
        }
    }

    fun payMethodText(payMethod: String): String = Format.payMethodText(payMethod)
}
