/*
 * Client for the makeup-store (A store) side of the API, grouped by feature: profile and
 * registration, staff, partner stores and artists, online ordering config, self-run packages,
 * order actions, refunds, notices and bills. Each method builds a path from the companion's
 * constants and helpers and makes one ApiClient call. Typed replies go through decode with a model
 * serializer; plain actions return the raw JsonElement. exportBills is the only method that uses
 * api.download. buildProfilePayload produces the body that updateMy expects, so a profile edit
 * calls it first and then passes the result to updateMy.
 */
package com.pritarel.app.data.remote

import com.pritarel.app.core.ApiClient
import com.pritarel.app.core.decode
import com.pritarel.app.data.model.BillsResponse
import com.pritarel.app.data.model.CoopInvite
import com.pritarel.app.data.model.CooperationItem
import com.pritarel.app.data.model.CreateOrderResponse
import com.pritarel.app.data.model.ListResponse
import com.pritarel.app.data.model.OcrResult
import com.pritarel.app.data.model.OnlineConfigResponse
import com.pritarel.app.data.model.PartnerPhotographersResponse
import com.pritarel.app.data.model.PendingVerifyCount
import com.pritarel.app.data.model.PhotographerCatalogItem
import com.pritarel.app.data.model.ProfileResponse
import com.pritarel.app.data.model.RefundItem
import com.pritarel.app.data.model.SelfPackagesResponse
import com.pritarel.app.data.model.StaffItem
import com.pritarel.app.data.model.StoreAPhotographerApplication
import com.pritarel.app.data.model.StoreNotice
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 妆造店（A 店）端：店铺资料、店员、合作、自营套餐、线上配置、订单操作、退款、账单。 */
class StoreAApi(private val api: ApiClient) {

    /**
     * All routes are private here; buildProfilePayload is the only member callable from outside.
     */
    companion object {
        /**
         * Every path below is derived from BASE, so changing the prefix moves every endpoint in
         * the class.
         */
        private const val BASE = "/api/store-a"
        private const val PROFILE = "$BASE/profile"
        private const val REGISTER = "$BASE/register"
        private const val OCR_LICENSE = "$BASE/ocr-license"
        private const val STAFF = "$BASE/staff"
        private const val COOPERATIONS = "$BASE/cooperations"
        private const val PHOTOGRAPHER_CATALOG = "$BASE/photographer-catalog"
        private const val PARTNERS = "$BASE/partner-photographers"
        private const val APPLICATIONS = "$BASE/photographer-applications"
        private const val INVITES = "$BASE/photographer-invites"
        private const val ONLINE_CONFIG = "$BASE/online-config"
        /**
         * The QR token route sits under online-config, so it is a child of ONLINE_CONFIG rather
         * than a separate resource.
         */
        private const val QR_TOKEN = "$BASE/online-config/qr-token"
        private const val ONLINE_PACKAGES = "$BASE/online-packages"
        /**
         * "batch" is a literal segment; onlinePackagePath always puts a numeric id in that
         * position, so the two routes cannot collide.
         */
        private const val ONLINE_PACKAGES_BATCH = "$BASE/online-packages/batch"
        private const val SELF_PACKAGES = "$BASE/self-packages"
        private const val ORDERS = "$BASE/orders"
        private const val REVIEWS = "$BASE/reviews"
        private const val REFUNDS = "$BASE/refunds"
        private const val PENDING_VERIFY_COUNT = "$BASE/pending-verify-count"
        private const val BILLS = "$BASE/bills"
        /**
         * This route is only fetched through api.download, because it returns a file rather than
         * JSON.
         */
        private const val BILLS_EXPORT = "$BASE/bills/export"
        private const val NOTICES = "$BASE/notices"

        /**
         * The action is the last path segment; staffPath(7, "approve") gives
         * "/api/store-a/staff/7/approve".
         */
        private fun staffPath(id: Long, action: String) = "$STAFF/$id/$action"
        private fun coopPath(id: Long) = "$COOPERATIONS/$id"
        private fun catalogInvitePath(id: Long) = "$PHOTOGRAPHER_CATALOG/$id/invite"
        private fun partnerPath(id: Long) = "$PARTNERS/$id"
        private fun applicationReviewPath(id: Long) = "$APPLICATIONS/$id/review"
        private fun invitePath(id: Long) = "$INVITES/$id"
        private fun onlinePackagePath(id: Long) = "$ONLINE_PACKAGES/$id"
        private fun selfPackagePath(id: Long) = "$SELF_PACKAGES/$id"
        private fun orderPath(id: Long) = "$ORDERS/$id"
        /**
         * Every order action except edit posts to this shape; orderActionPath(9, "pay") gives
         * "/api/store-a/orders/9/pay".
         */
        private fun orderActionPath(id: Long, action: String) = "$ORDERS/$id/$action"
        private fun reviewReplyPath(id: Long) = "$REVIEWS/$id/reply"
        /**
         * Refund approve and reject share this shape and differ only in the action segment and in
         * whether a reason is sent.
         */
        private fun refundActionPath(id: Long, action: String) = "$REFUNDS/$id/$action"
        private fun noticeClosePath(id: Long) = "$NOTICES/$id/close"

        /** 店铺资料保存体（updateMy）；坐标为空时不写。 */
        fun buildProfilePayload(
            name: String,
            contactName: String,
            contactPhone: String,
            address: String,
            avatar: String,
            businessLicense: String,
            locationName: String,
            lat: Double?,
            lng: Double?,
        ): JsonObject = buildJsonObject {
            // The text fields are always written, even when empty, so saving with an empty field
            // sends "" rather than leaving the key out.
            put("name", name)
            put("contactName", contactName)
            put("contactPhone", contactPhone)
            put("address", address)
            put("avatar", avatar)
            put("businessLicense", businessLicense)
            put("locationName", locationName)
            // lat and lng are checked separately, so a payload can carry one coordinate without
            // the other if only one is non-null.
            if (lat != null) put("lat", lat)
            if (lng != null) put("lng", lng)
        }
    }

    // ---- 店铺资料 / 注册 ----

    /** 本店资料 */
    suspend fun my(): ProfileResponse = decode(api.get(PROFILE), ProfileResponse.serializer())

    /** 保存本店资料（buildProfilePayload）；换了营业执照则回到待审核 */
    suspend fun updateMy(payload: JsonObject): ProfileResponse =
        decode(api.put(PROFILE, payload), ProfileResponse.serializer())

    /** 店主注册开店，资料进入待审核 */
    suspend fun register(body: JsonObject): ProfileResponse =
        decode(api.post(REGISTER, body), ProfileResponse.serializer())

    /** 营业执照识别；dataUri 为 data:image/...;base64,... */
    suspend fun ocrBusinessLicense(dataUri: String): OcrResult =
        decode(api.post(OCR_LICENSE, buildJsonObject { put("image", dataUri) }), OcrResult.serializer())

    // ---- 店员申请 ----

    suspend fun staff(): ListResponse<StaffItem> =
        decode(api.get(STAFF), ListResponse.serializer(StaffItem.serializer()))

    /**
     * Posts with no body; only the staff id in the path says who is approved.
     */
    suspend fun approveStaff(id: Long): JsonElement = api.post(staffPath(id, "approve"))

    /**
     * Same path shape as approveStaff with the "reject" segment; no reason is sent.
     */
    suspend fun rejectStaff(id: Long): JsonElement = api.post(staffPath(id, "reject"))

    // ---- 摄影店合作 ----

    suspend fun cooperations(): ListResponse<CooperationItem> =
        decode(api.get(COOPERATIONS), ListResponse.serializer(CooperationItem.serializer()))

    /** 向摄影店申请合作 */
    suspend fun applyCooperation(storeBId: Long): JsonElement =
        api.post(COOPERATIONS, buildJsonObject { put("storeBId", storeBId) })

    /** 解除合作（合作记录 id） */
    suspend fun removeCooperation(id: Long): JsonElement = api.delete(coopPath(id))

    // ---- 化妆师 / 摄影师合作 ----

    /** 找合作：profession makeup / photographer */
    suspend fun photographerCatalog(profession: String, keyword: String): ListResponse<PhotographerCatalogItem> =
        decode(
            api.get(PHOTOGRAPHER_CATALOG, mapOf("profession" to profession, "keyword" to keyword.ifBlank { null })),
            ListResponse.serializer(PhotographerCatalogItem.serializer()),
        )

    /** 邀请目录中的化妆师 / 摄影师 */
    suspend fun invitePhotographer(id: Long): JsonElement = api.post(catalogInvitePath(id))

    /** 本店合作的化妆师 / 摄影师 + 各职业人数 + 上限 */
    suspend fun partnerPhotographers(profession: String = "photographer"): PartnerPhotographersResponse =
        decode(api.get(PARTNERS, mapOf("profession" to profession)), PartnerPhotographersResponse.serializer())

    /** 按手机号邀请 */
    suspend fun addPartnerPhotographer(phone: String, profession: String): JsonElement =
        api.post(PARTNERS, buildJsonObject { put("phone", phone); put("profession", profession) })

    /** role：resident / parttime */
    suspend fun setPartnerPhotographerRole(id: Long, role: String): JsonElement =
        api.put(partnerPath(id), buildJsonObject { put("role", role) })

    /**
     * Deletes by the partner record id taken from partnerPhotographers, the same id that
     * setPartnerPhotographerRole uses.
     */
    suspend fun removePartnerPhotographer(id: Long): JsonElement = api.delete(partnerPath(id))

    /**
     * Lists artists' requests to join this store; each one is resolved through
     * reviewPhotographerApplication.
     */
    suspend fun photographerApplications(): ListResponse<StoreAPhotographerApplication> =
        decode(api.get(APPLICATIONS), ListResponse.serializer(StoreAPhotographerApplication.serializer()))

    /**
     * One endpoint serves both outcomes; the approve flag in the body picks accept (true) or
     * decline (false).
     */
    suspend fun reviewPhotographerApplication(id: Long, approve: Boolean): JsonElement =
        api.post(applicationReviewPath(id), buildJsonObject { put("approve", approve) })

    /**
     * Lists invites this store has sent; cancelPhotographerInvite deletes one by its id.
     */
    suspend fun photographerInvites(): ListResponse<CoopInvite> =
        decode(api.get(INVITES), ListResponse.serializer(CoopInvite.serializer()))

    /** 撤回待确认的邀请 */
    suspend fun cancelPhotographerInvite(id: Long): JsonElement = api.delete(invitePath(id))

    // ---- 线上自助下单配置 ----

    suspend fun onlineConfig(): OnlineConfigResponse =
        decode(api.get(ONLINE_CONFIG), OnlineConfigResponse.serializer())

    /** 生成新二维码 → {qrToken} */
    suspend fun refreshQrToken(): JsonElement = api.post(QR_TOKEN)

    /** body：{channel, name, price, storeAPackageId, status} */
    suspend fun updateOnlinePackage(id: Long, body: JsonObject): JsonElement =
        api.put(onlinePackagePath(id), body)

    /** 一个自营套餐批量绑定多个渠道套餐；entries：[{channel, name, price}] */
    suspend fun batchBindOnlinePackages(storeAPackageId: Long, entries: JsonArray, status: String): JsonElement =
        api.post(ONLINE_PACKAGES_BATCH, buildJsonObject {
            // The self-run package id, the entries array and the status are top-level keys of the
            // body.
            put("storeAPackageId", storeAPackageId)
            // entries is passed through as given, so each element must already have the {channel,
            // name, price} shape.
            put("entries", entries)
            // A single status applies to every channel package created in this batch.
            put("status", status)
        })

    /**
     * Uses the same per-id path as updateOnlinePackage, with DELETE instead of PUT.
     */
    suspend fun deleteOnlinePackage(id: Long): JsonElement = api.delete(onlinePackagePath(id))

    // ---- 自营套餐 ----

    suspend fun selfPackages(): SelfPackagesResponse =
        decode(api.get(SELF_PACKAGES), SelfPackagesResponse.serializer())

    /** 新建 → {package: {id, …}} */
    suspend fun createSelfPackage(body: JsonObject): JsonElement = api.post(SELF_PACKAGES, body)

    /** 修改 → {package: {id, …}} */
    suspend fun updateSelfPackage(id: Long, body: JsonObject): JsonElement = api.put(selfPackagePath(id), body)

    /** 设为 / 取消预设 */
    suspend fun setSelfPackagePreset(id: Long, preset: Boolean): JsonElement =
        api.post("${selfPackagePath(id)}/preset", buildJsonObject { put("preset", preset) })

    /** 上架 / 下架切换 */
    suspend fun toggleSelfPackage(id: Long): JsonElement = api.post("${selfPackagePath(id)}/toggle")

    /**
     * Uses the same per-id path as updateSelfPackage and the preset and toggle sub-routes.
     */
    suspend fun deleteSelfPackage(id: Long): JsonElement = api.delete(selfPackagePath(id))

    // ---- 订单操作 ----

    /** 新建约拍 / 代客下单；count 笔，返回第一笔 */
    suspend fun createOrder(body: JsonObject): CreateOrderResponse =
        decode(api.post(ORDERS, body), CreateOrderResponse.serializer())

    /** 确认收款（到店付款） */
    suspend fun payOrder(orderId: Long): JsonElement = api.post(orderActionPath(orderId, "pay"))

    /** 派单 / 改派驻店摄影师 */
    suspend fun dispatchOrder(orderId: Long, photographerId: Long): JsonElement =
        api.post(orderActionPath(orderId, "dispatch"), buildJsonObject { put("photographerId", photographerId) })

    /** 指派化妆师；null 取消指派 */
    suspend fun dispatchMakeup(orderId: Long, makeupArtistId: Long?): JsonElement =
        api.post(orderActionPath(orderId, "dispatch-makeup"), buildJsonObject { put("makeupArtistId", makeupArtistId) })

    /** 完成服务，订单进入待评价 */
    suspend fun completeService(orderId: Long): JsonElement = api.post(orderActionPath(orderId, "complete-service"))

    /** 撤回核验，订单回到待核验 */
    suspend fun unverify(orderId: Long, reason: String): JsonElement =
        api.post(orderActionPath(orderId, "unverify"), buildJsonObject { put("reason", reason) })

    /**
     * Posts no body, so no cancel reason is sent, unlike unverify and requestReshoot.
     */
    suspend fun cancelOrder(orderId: Long): JsonElement = api.post(orderActionPath(orderId, "cancel"))

    /**
     * The reason travels in the body as the "reason" key.
     */
    suspend fun requestReshoot(orderId: Long, reason: String): JsonElement =
        api.post(orderActionPath(orderId, "reshoot"), buildJsonObject { put("reason", reason) })

    /** 修改订单；body 见订单详情编辑 */
    suspend fun updateOrder(orderId: Long, body: JsonObject): JsonElement = api.put(orderPath(orderId), body)

    /** 回复顾客评价 */
    suspend fun replyReview(reviewId: Long, content: String): JsonElement =
        api.post(reviewReplyPath(reviewId), buildJsonObject { put("content", content) })

    // ---- 退款 ----

    suspend fun refunds(): ListResponse<RefundItem> =
        decode(api.get(REFUNDS), ListResponse.serializer(RefundItem.serializer()))

    /**
     * Approval posts no body; only rejectRefund carries a reason.
     */
    suspend fun approveRefund(id: Long): JsonElement = api.post(refundActionPath(id, "approve"))

    /**
     * The reason is sent as the "reason" key, the same shape used by unverify and requestReshoot.
     */
    suspend fun rejectRefund(id: Long, reason: String): JsonElement =
        api.post(refundActionPath(id, "reject"), buildJsonObject { put("reason", reason) })

    // ---- 首页通知 ----

    /** 首页通知（已关闭的不返回） */
    suspend fun notices(): ListResponse<StoreNotice> =
        decode(api.get(NOTICES), ListResponse.serializer(StoreNotice.serializer()))

    /** 关闭一条首页通知 → {ok} */
    suspend fun closeNotice(id: Long): JsonElement = api.post(noticeClosePath(id))

    // ---- 核验计数 / 账单 ----

    suspend fun pendingVerifyCount(): PendingVerifyCount =
        decode(api.get(PENDING_VERIFY_COUNT), PendingVerifyCount.serializer())

    /** 账单；type：wechat / credit，空为全部；日期 yyyy-MM-dd */
    suspend fun bills(type: String? = null, startDate: String? = null, endDate: String? = null): BillsResponse =
        decode(
            api.get(BILLS, mapOf("type" to type, "startDate" to startDate, "endDate" to endDate)),
            BillsResponse.serializer(),
        )

    /** 导出账单 xlsx；响应头 x-export-count、x-export-capped（"1" 为超出上限被截断） */
    suspend fun exportBills(type: String? = null, startDate: String? = null, endDate: String? = null): ApiClient.DownloadResult =
        api.download(BILLS_EXPORT, mapOf("type" to type, "startDate" to startDate, "endDate" to endDate))
}
