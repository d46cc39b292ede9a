/*
 * Serializable shapes for orders, order detail, order creation, photographer and review data,
 * refunds and bills. Status, pay method and other enums stay raw strings, and times stay unparsed
 * text, so comparison and formatting are up to the screens. shootLocation and verifyEvidence,
 * along with the detail's reviews, packageInfo, photographer and storeB, are kept as JsonElement.
 * Optional ids and prices are nullable so "absent" differs from 0. Counter-like flags such as
 * makeupConfirmed and aiMismatch are Ints defaulting to 0, and an order missing from the detail
 * response decodes to an empty OrderItem.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * 订单。status：pending_verify / pending_payment / pending_dispatch / pending_shoot / arrived / shooting /
 * pending_select / pending_retouch / completed / cancelled。
 * 时间均为 "yyyy-MM-dd HH:mm[:ss]" 字符串；shootTime 的 "00:00" 表示时间待约定。
 */
@Serializable
data class OrderItem(
    val id: Long = 0,
    val orderNo: String = "",
    val status: String = "",
    val verifyStatus: String = "",
    val serviceType: String = "",
    val storeBId: Long? = null,
    val storeBName: String = "",
    val storeAPackageId: Long? = null,
    val packageId: Long? = null,
    val packageName: String = "",
    val packageItemId: Long? = null,
    val packageItemName: String = "",
    val customerName: String = "",
    val customerPhone: String = "",
    val customerWechat: String = "",
    val customerBackupPhone: String = "",
    val remark: String = "",
    val shootTime: String = "",
    val makeupTime: String = "",
    val expireAt: String = "",
    val shootLocation: JsonElement? = null,
    val amount: Double = 0.0,
    val payMethod: String = "",
    val paidAt: String = "",
    val createdAt: String = "",
    val photographerId: Long? = null,
    val makeupArtistId: Long? = null,
    val makeupSettlePrice: Double? = null,
    val makeupStartedAt: String = "",
    val makeupDoneAt: String = "",
    val makeupConfirmed: Int = 0,
    // 线上自助提单（核验）
    val onlinePackageId: Long? = null,
    val onlinePackageName: String = "",
    val onlineChannel: String = "",
    val onlinePrice: Double? = null,
    val verifyEvidence: JsonElement? = null,
    val aiMismatch: Int = 0,
)

/** 订单详情：reviews / packageInfo / photographer / storeB 由调用方宽松解析。 */
@Serializable
data class OrderDetailResponse(
    val order: OrderItem = OrderItem(),
    val reviews: JsonElement? = null,
    val packageInfo: JsonElement? = null,
    val photographer: JsonElement? = null,
    val storeB: JsonElement? = null,
    val photos: List<String> = emptyList(),
)

/** 下单结果：order 为第一笔，count 为实际创建笔数。 */
@Serializable
data class CreateOrderResponse(
    val order: OrderItem? = null,
    val count: Int = 0,
)

/** 摄影师资料（订单详情）。 */
@Serializable
data class PhotographerDto(
    val name: String = "",
    val styles: String = "",
)

/** 评价：targetType A 妆造店 / B 摄影店 / C 摄影师；subRatings 为 {维度: 星级}。 */
@Serializable
data class ReviewDto(
    val id: Long = 0,
    val targetType: String = "",
    val stars: Int = 0,
    val subRatings: JsonObject? = null,
    val content: String = "",
    val images: List<String> = emptyList(),
    val reply: String = "",
    val customerName: String = "",
    val photographerName: String? = null,
    val packageName: String = "",
    val createdAt: String = "",
)

/** 退款申请：status pending / a_approved / approved / rejected；storeBId 为 0 表示无摄影店。 */
@Serializable
data class RefundItem(
    val id: Long = 0,
    val orderNo: String = "",
    val status: String = "",
    val amount: Double = 0.0,
    val reason: String = "",
    val shootTime: String = "",
    val customerName: String = "",
    val customerPhone: String = "",
    val packageName: String = "",
    val storeBId: Long = 0,
    val storeBName: String = "",
)

/** 账单：payMethod wechat / credit。 */
@Serializable
data class BillItem(
    val id: Long = 0,
    val orderNo: String = "",
    val payMethod: String = "",
    val storeBName: String = "",
    val packageName: String = "",
    val customerName: String = "",
    val billDate: String = "",
    val amount: Double = 0.0,
)

/**
 * Bill list plus the server's totals per payment method and a count. Nothing here sums list, so
 * the totals are exactly what the server sent. Every field defaults to zero or empty, so an empty
 * response decodes to no bills and zero totals.
 */
@Serializable
data class BillsResponse(
    val list: List<BillItem> = emptyList(),
    val totalWechat: Double = 0.0,
    val totalCredit: Double = 0.0,
    val count: Int = 0,
)
