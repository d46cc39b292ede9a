/*
 * Turns backend order fields into display strings: status codes, amounts, timestamps, JSON
 * location values, and refund and cooperation codes. Every function is stateless. Unknown codes
 * fall through and are shown as they are. makeupPlusHour is the only function that parses dates.
 * It must match minuteRe before parsing, and it works in UTC.
 */
package com.pritarel.app.util

import com.pritarel.app.data.model.OrderItem
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** 展示用的文本格式化：订单状态、金额、时间等。 */
object Format {

    /** 订单进度条的一步。 */
    data class Step(val label: String, val state: StepState)

    enum class StepState { Done, Active, Todo }

    /**
     * Keys are backend status codes. A code missing from this map is displayed raw by
     * orderStatusText.
     */
    private val statusTexts = mapOf(
        "pending_verify" to "待核验",
        "pending_payment" to "待付款",
        "pending_dispatch" to "待派单",
        "pending_shoot" to "待拍摄",
        "arrived" to "已到店",
        "shooting" to "拍摄中",
        "pending_select" to "待选片",
        "pending_retouch" to "待修图",
        "completed" to "已完成",
        "cancelled" to "已取消",
    )

    /** 订单状态文本；未知状态原样显示。 */
    fun orderStatusText(o: OrderItem): String = statusTexts[o.status] ?: o.status

    /** 列表用状态文本：待派单时区分由摄影店派单还是由本店（总店直派）派单。 */
    fun statusTextWithDispatch(o: OrderItem): String {
        if (o.status != "pending_dispatch") return orderStatusText(o)
        // A null or non-positive storeBId counts as no photo store, so the order shows as
        // dispatched by this store.
        return if ((o.storeBId ?: 0L) > 0L) "待摄影店派单" else "待本店派单"
    }

    private val progressLabels = listOf("下单", "派单", "拍摄", "选片", "修图", "完成")

    /** 进度条各步；已取消或未知状态返回空列表（不显示进度卡片）。 */
    fun orderProgressSteps(status: String): List<Step> {
        // current is the index of the active step. "completed" maps to progressLabels.size (6),
        // one past the last index, so every step becomes Done.
        val current = when (status) {
            "pending_verify", "pending_payment" -> 0
            "pending_dispatch" -> 1
            "pending_shoot", "arrived", "shooting" -> 2
            "pending_select" -> 3
            "pending_retouch" -> 4
            "completed" -> progressLabels.size
            else -> return emptyList()
        }
        return progressLabels.mapIndexed { i, label ->
            Step(label, when {
                i < current -> StepState.Done
                i == current -> StepState.Active
                else -> StepState.Todo
            })
        }
    }

    /** 拍摄开始前（可改单、取消）的状态。 */
    fun isBeforeShoot(status: String): Boolean =
        status in setOf("pending_verify", "pending_payment", "pending_dispatch", "pending_shoot")

    /**
     * 金额数字：最多两位小数，去掉末尾的 0，不带 "¥"。199.0 → "199"，12.5 → "12.5"。
     */
    fun money(v: Double): String =
        BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

    /** 带 "¥" 的金额：199.0 → "¥199"，0.0 → "¥0"。 */
    fun formatMoney(v: Double): String = "¥" + money(v)

    /**
     * 拍摄时间 "yyyy-MM-dd HH:mm"。时间为 00:00（或只有日期）表示与摄影师商议，
     * 显示为 "yyyy-MM-dd 时间待商议"。
     */
    fun shootTimeText(s: String): String {
        // An ISO "T" separator becomes a space, so both forms split the same way below.
        val t = s.trim().replace('T', ' ')
        if (t.isEmpty()) return ""
        val date = t.take(10)
        // drop(11) skips the ten date characters and the separator. A date-only value leaves clock
        // empty, which is treated like "00:00".
        val clock = t.drop(11).take(5)
        return if (clock.isEmpty() || clock == "00:00") "$date 时间待商议" else "$date $clock"
    }

    /** 时间戳去掉秒："yyyy-MM-dd HH:mm:ss" → "yyyy-MM-dd HH:mm"。 */
    fun formatDateTime(s: String): String = s.trim().replace('T', ' ').take(16)

    /** 账单时间，规则同 [formatDateTime]。 */
    fun billDateText(s: String): String = formatDateTime(s)

    /** 今天 "yyyy-MM-dd"（本地时区）。 */
    fun todayStr(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /** 支付方式：wechat 到店付款，credit 记账，其他原样。 */
    fun payMethodText(m: String): String = when (m) {
        "wechat" -> "到店付款"
        "credit" -> "记账"
        else -> m
    }

    private val minuteRe = Regex("""\d{4}-\d{2}-\d{2} \d{2}:\d{2}""")

    /** 化妆时间 + 1 小时（可跨日）；不是 "yyyy-MM-dd HH:mm" 时返回 ""。 */
    fun makeupPlusHour(s: String): String {
        // matches needs the whole string to fit, so values with seconds, a "T" or extra spaces
        // return "".
        if (!minuteRe.matches(s)) return ""
        // 用 UTC 计算，避免夏令时影响钟点
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).apply {
            // Non-lenient parsing throws on out-of-range fields that the digit pattern lets
            // through, such as hour 25. runCatching turns that into "".
            isLenient = false
            // The formatter and the calendar both use UTC, so the added hour is plain clock
            // arithmetic with no daylight-saving jump. For example, 23:30 becomes 00:30 of the
            // following day.
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val d = runCatching { fmt.parse(s) }.getOrNull() ?: return ""
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            time = d
            add(Calendar.HOUR_OF_DAY, 1)
        }
        return fmt.format(cal.time)
    }

    /** 拍摄地点 {name, address, …}：名称与地址，任一为空只显示另一个；数组取各项用 "；" 连接。 */
    fun locationText(loc: JsonElement?): String = when (loc) {
        is JsonObject -> {
            // A missing key, a non-primitive value or JSON null all become an empty string, and
            // that part is then dropped.
            val name = (loc["name"] as? JsonPrimitive)?.contentOrNull.orEmpty().trim()
            val address = (loc["address"] as? JsonPrimitive)?.contentOrNull.orEmpty().trim()
            // distinct keeps one copy when name and address are equal, so identical values are not
            // shown twice.
            listOf(name, address).filter { it.isNotEmpty() }.distinct().joinToString(" ")
        }
        is JsonArray -> loc.map { locationText(it) }.filter { it.isNotEmpty() }.joinToString("；")
        is JsonPrimitive -> loc.contentOrNull.orEmpty()
        else -> ""
    }

    /** 退款状态：pending 待审核，a_approved 待摄影店审核，approved 已退款，rejected 已拒绝。 */
    fun refundStatusText(status: String): String = when (status) {
        "pending" -> "待审核"
        "a_approved" -> "待摄影店审核"
        "approved" -> "已退款"
        "rejected" -> "已拒绝"
        else -> status
    }

    /** 合作申请状态。 */
    fun coopStatusText(status: String): String = when (status) {
        "pending" -> "待摄影店确认"
        "accepted" -> "已合作"
        "rejected" -> "已拒绝"
        else -> status
    }
}
