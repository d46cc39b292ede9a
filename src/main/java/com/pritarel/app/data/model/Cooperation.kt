/*
 * Serializable response shapes for the store's partner side: cooperation records with photo
 * stores, makeup artist and photographer search results, current partners with per-profession
 * counts, outgoing invites and incoming applications. Every field has a default, so under AppJson
 * a missing or null key falls back to it and an unknown key is ignored. Status, role and charge
 * mode stay raw strings, compared by screens against the values named in each class comment. None
 * of these classes carries behaviour; they only hold decoded data.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 与摄影店的合作记录：status pending / accepted / rejected …；chargeMode credit 记账 / 其它到店付款。 */
@Serializable
data class CooperationItem(
    val id: Long = 0,
    val storeBId: Long = 0,
    val storeBName: String = "",
    val storeBLogo: String = "",
    val status: String = "",
    val chargeMode: String = "",
)

/** 找合作里的化妆师 / 摄影师。 */
@Serializable
data class PhotographerCatalogItem(
    val id: Long = 0,
    val avatar: String = "",
    val name: String = "",
    val professionText: String = "",
    val styles: String = "",
    val onDuty: Boolean = false,
    val orderCount: Int = 0,
    val avgRating: Double = 0.0,
    val canInvite: Boolean = false,
)

/** 本店合作的化妆师 / 摄影师：id 为其本人 id；role resident 驻店 / parttime 兼职。 */
@Serializable
data class StoreAPhotographer(
    val id: Long = 0,
    val avatar: String = "",
    val name: String = "",
    val phone: String = "",
    val role: String = "",
    val roleText: String = "",
    val idle: Boolean = false,
    val todayCount: Int = 0,
    val orderCount: Int = 0,
    val avgRating: Double = 0.0,
)

/** 各职业的合作人数。 */
@Serializable
data class StoreAProfessionCounts(
    val makeup: Int = 0,
    val photographer: Int = 0,
)

/**
 * Partner list response. maxStores falls back to 3 and counts to zeros when the server leaves them
 * out.
 */
@Serializable
data class PartnerPhotographersResponse(
    val list: List<StoreAPhotographer> = emptyList(),
    val counts: StoreAProfessionCounts = StoreAProfessionCounts(),
    val maxStores: Int = 3,
)

/** 本店发出的合作邀请：status pending / accepted / rejected / cancelled。 */
@Serializable
data class CoopInvite(
    val id: Long = 0,
    val avatar: String = "",
    val photographerName: String = "",
    val photographerPhone: String = "",
    val roleText: String = "",
    val status: String = "",
)

/** 化妆师 / 摄影师的加入申请：applyRole resident / parttime；status pending / accepted / rejected。 */
@Serializable
data class StoreAPhotographerApplication(
    val id: Long = 0,
    val photographerAvatar: String = "",
    val photographerName: String = "",
    val photographerPhone: String = "",
    val applyRole: String = "",
    val status: String = "",
)
