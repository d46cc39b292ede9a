/*
 * Wraps the store's order endpoints under /api/orders: listing, detail, and the approve/reject
 * step for orders customers placed themselves online. Each method builds a path, calls ApiClient,
 * and, except for verifyReject, decodes the reply with the model's serializer through decode.
 * verifyReject returns the raw JsonElement instead. The verify methods share one order id:
 * listVerifyPackageOptions supplies the packages and makeup artists the approve screen offers, and
 * verifyApprove or verifyReject then acts on that same id. In list, the two Boolean flags are sent
 * as 1 when true and as null when false.
 */
package com.pritarel.app.data.remote

import com.pritarel.app.core.ApiClient
import com.pritarel.app.core.decode
import com.pritarel.app.data.model.ListResponse
import com.pritarel.app.data.model.OrderDetailResponse
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.data.model.VerifyApproveResponse
import com.pritarel.app.data.model.VerifyOptionsResponse
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 本店订单：列表、详情、线上自助提单的核验。 */
class OrdersApi(private val api: ApiClient) {

    /**
     * The path helpers are private, so every route is built from ORDERS here; id 42 gives
     * "/api/orders/42/verify-approve".
     */
    private companion object {
        const val ORDERS = "/api/orders"
        fun orderPath(id: Long) = "$ORDERS/$id"
        fun verifyOptionsPath(id: Long) = "$ORDERS/$id/verify-package-options"
        fun verifyRejectPath(id: Long) = "$ORDERS/$id/verify-reject"
        fun verifyApprovePath(id: Long) = "$ORDERS/$id/verify-approve"
    }

    /**
     * 订单列表。status 为空表示全部状态；all 不分页；mobileCompact 精简字段；
     * tab = "pending_verify" 取核验列表（待核验 + 不通过）；order = "desc" 新的在前。
     */
    suspend fun list(
        status: String? = null,
        all: Boolean = false,
        mobileCompact: Boolean = false,
        tab: String? = null,
        order: String? = null,
    ): ListResponse<OrderItem> =
        decode(
            api.get(
                ORDERS,
                mapOf(
                    "status" to status,
                    "all" to (if (all) 1 else null),
                    "mobileCompact" to (if (mobileCompact) 1 else null),
                    "tab" to tab,
                    "order" to order,
                ),
            ),
            ListResponse.serializer(OrderItem.serializer()),
        )

    /** 订单详情：{order, reviews, packageInfo, photographer, storeB, photos} */
    suspend fun detail(id: Long): OrderDetailResponse =
        decode(api.get(orderPath(id)), OrderDetailResponse.serializer())

    /** 核验时可改选的套餐与可指派的化妆师 */
    suspend fun listVerifyPackageOptions(id: Long): VerifyOptionsResponse =
        decode(api.get(verifyOptionsPath(id)), VerifyOptionsResponse.serializer())

    /** 核验不通过（退回顾客） → {ok} */
    suspend fun verifyReject(orderId: Long, reason: String): JsonElement =
        api.post(verifyRejectPath(orderId), buildJsonObject { put("reason", reason) })

    /** 核验通过；body 只含改动的字段 */
    suspend fun verifyApprove(orderId: Long, body: JsonObject): VerifyApproveResponse =
        decode(api.post(verifyApprovePath(orderId), body), VerifyApproveResponse.serializer())
}
