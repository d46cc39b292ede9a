package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 妆造店（A 店）资料；licenseStatus：pending / approved / rejected。 */
@Serializable
data class StoreAProfile(
    val name: String = "",
    val contactName: String = "",
    val contactPhone: String = "",
    val address: String = "",
    val avatar: String = "",
    val homeCover: String = "",
    val businessLicense: String = "",
    val locationName: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
    val createdAt: String = "",
    val licenseStatus: String = "",
    val licenseRejectReason: String = "",
    /** 顾客端（选片、评价）是否开放；关闭时首页显示公告、退款审核锁定。 */
    val cdEnabled: Boolean = true,
)

/** my() / updateMy() / register() 的响应。 */
@Serializable
data class ProfileResponse(
    val profile: StoreAProfile? = null,
)

/** 营业执照识别结果，识别不到的项为 null。 */
@Serializable
data class OcrResult(
    val legalPerson: String? = null,
    val creditCode: String? = null,
    val validPeriod: String? = null,
    val businessScope: String? = null,
)

/** 店员申请：status pending / approved / rejected。 */
@Serializable
data class StaffItem(
    val id: Long = 0,
    val name: String = "",
    val phone: String = "",
    val status: String = "",
    val createdAt: String = "",
)

/** 待核验数：pending 待核验，rejected 不通过。 */
@Serializable
data class PendingVerifyCount(
    val pending: Int = 0,
    val rejected: Int = 0,
)

/** 首页平台通知；关闭后不再出现。 */
@Serializable
data class StoreNotice(
    val id: Long = 0,
    val title: String = "",
    val content: String = "",
    val createdAt: String = "",
)
