/*
 * Loads everything the home screen shows into a single UiState flow. refresh marks the state as
 * loading, then one coroutine calls the store profile, notices, order list, pending-verify count
 * and this month's bills in turn, updating state after each call that succeeds. A pending or
 * rejected license stops the sequence after the profile step. closeNotice removes a notice locally
 * at once and tells the server in the background.
 */
package com.pritarel.app.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.NoticeItem
import com.pritarel.app.util.Format
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 首页：店铺头图与名称、通知、今日数据、待办横幅与今日订单；店铺审核未通过时只显示审核状态。
 */
class HomeViewModel : ViewModel() {

    private val storeAApi = ServiceLocator.storeAApi
    private val ordersApi = ServiceLocator.ordersApi
    private val session = ServiceLocator.session

    data class UiState(
        val loading: Boolean = true,
        val storeName: String = "",
        val homeCover: String = "",
        val today: String = "",
        val notices: List<NoticeItem> = emptyList(),
        /** 客服视图：不显示业绩与今日订单。 */
        val isCs: Boolean = false,
        val cdEnabled: Boolean = true,
        val todayOrders: Int = 0,
        val pendingShoot: Int = 0,
        val monthSpendText: String = Format.formatMoney(0.0),
        val pendingVerify: Int = 0,
        val pendingPayment: Int = 0,
        /** 非今日拍摄的新订单（待支付 / 待核验 / 待派单），规则同「新的订单」页。 */
        val newOrders: List<OrderItem> = emptyList(),
        /** 今日拍摄的订单（不含已取消），按拍摄时间排。 */
        val orders: List<OrderItem> = emptyList(),
        /** 店铺资料审核中或被驳回。 */
        val licenseBlocked: Boolean = false,
        val licenseStatus: String = "",
        val licenseRejectReason: String = "",
    )

    /**
     * Only this class writes the flow; outside code reads state and changes it only through
     * refresh and closeNotice.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /** 依次拉取资料、通知、订单、待核验数与本月账单；单项失败只留该项旧值。 */
    fun refresh() {
        /**
         * The customer-service flag is read once here, so the state and the bills step below both
         * use the same value.
         */
        val isCs = session.state.value.isStoreACs
        /**
         * The today label is the month, the day and the full weekday name, formatted with the
         * Chinese locale.
         */
        _state.update { it.copy(loading = true, isCs = isCs, today = SimpleDateFormat("M月d日 EEEE", Locale.CHINA).format(Date())) }
        viewModelScope.launch {
            // runCatching turns any failure into null. A failed profile call therefore leaves the
            // previous name, cover and license fields in place.
            runCatching { storeAApi.my().profile }.getOrNull()?.let { p ->
                _state.update {
                    // licenseBlocked is true only for "pending" or "rejected". Any other status,
                    // including an empty one, unblocks the page.
                    it.copy(storeName = p.name, homeCover = p.homeCover, cdEnabled = p.cdEnabled, licenseStatus = p.licenseStatus,
                        licenseRejectReason = p.licenseRejectReason, licenseBlocked = p.licenseStatus == "pending" || p.licenseStatus == "rejected")
                }
            }
            // When blocked, the remaining calls are skipped and loading ends. Notices and order
            // data from earlier refreshes stay as they were.
            if (_state.value.licenseBlocked) { _state.update { it.copy(loading = false) }; return@launch }
            // Each notice shows its content, or its title when the content is blank.
            runCatching { storeAApi.notices().list }.getOrNull()?.let { list ->
                _state.update { it.copy(notices = list.map { n -> NoticeItem(n.id, n.content.ifBlank { n.title }) }) }
            }
            runCatching { ordersApi.list(all = true).list }.getOrNull()?.let { all ->
                val today = Format.todayStr()
                // take(10) compares the first ten characters of shootTime with todayStr(), so both
                // are expected to start with the same day text. Cancelled orders are dropped and
                // the rest are sorted by shootTime as plain strings.
                val todays = all.filter { it.shootTime.take(10) == today && it.status != "cancelled" }.sortedBy { it.shootTime }
                // pendingShoot and pendingPayment count across all orders, not just today's.
                // newOrders holds orders in the three waiting statuses whose shoot day is not
                // today, newest createdAt first.
                _state.update {
                    it.copy(
                        orders = todays,
                        todayOrders = todays.size,
                        pendingShoot = all.count { o -> o.status == "pending_shoot" },
                        pendingPayment = all.count { o -> o.status == "pending_payment" },
                        newOrders = all.filter { o ->
                            o.status in listOf("pending_payment", "pending_verify", "pending_dispatch") && o.shootTime.take(10) != today
                        }.sortedByDescending { o -> o.createdAt },
                    )
                }
            }
            // The pending-verify badge comes from its own endpoint rather than from the order list
            // above.
            runCatching { storeAApi.pendingVerifyCount().pending }.getOrNull()?.let { n -> _state.update { it.copy(pendingVerify = n) } }
            // Customer-service users never request bills, so monthSpendText keeps its previous or
            // default value for them.
            if (!isCs) {
                // The start date keeps the first eight characters of todayStr and appends "01";
                // with a ten-character year-month-day string this is the first day of the month.
                // Spend is the sum of totalWechat and totalCredit.
                runCatching { storeAApi.bills(startDate = Format.todayStr().take(8) + "01") }.getOrNull()?.let { b ->
                    _state.update { it.copy(monthSpendText = Format.formatMoney(b.totalWechat + b.totalCredit)) }
                }
            }
            // loading clears only after every step has finished or failed.
            _state.update { it.copy(loading = false) }
        }
    }

    /** 关闭通知：先从列表移除，再告知服务端，下次刷新也不再出现。 */
    fun closeNotice(noticeId: Long) {
        // The notice disappears from the list before the server replies.
        _state.update { s -> s.copy(notices = s.notices.filter { it.id != noticeId }) }
        // A failure of the server call is ignored, so the local removal stands either way.
        viewModelScope.launch { runCatching { storeAApi.closeNotice(noticeId) } }
    }
}
