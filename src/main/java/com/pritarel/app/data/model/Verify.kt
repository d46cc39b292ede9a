/*
 * Serializable shapes for order verification: package choices a verifier can switch to, the photo
 * stores each choice can be fulfilled by, makeup artists available for assignment, and the approve
 * result. Flags such as usable, idle and storeANeedAssign default to false when absent.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 核验时可改选的套餐：type platform / self。 */
@Serializable
data class VerifySelfPackageOption(
    val type: String = "",
    val onlinePackageId: Long = 0,
    val name: String = "",
    val suggestedAmount: Double = 0.0,
    val serviceType: String = "",
    val defaultFulfill: String = "",
    val fulfillPhotographer: Boolean = false,
    val fulfillStoreB: Boolean = false,
    val storeBindings: List<SelfStoreBinding> = emptyList(),
)

/** 自营套餐绑定的摄影店（核验时选择履约门店）。 */
@Serializable
data class SelfStoreBinding(
    val storeBId: Long = 0,
    val storeBName: String = "",
    val isDefault: Boolean = false,
    val usable: Boolean = false,
    val packageName: String? = null,
    val packageItemName: String? = null,
)

/** 可指派的化妆师。 */
@Serializable
data class VerifyMakeupArtist(
    val id: Long = 0,
    val name: String = "",
    val avatar: String = "",
    val roleText: String = "",
    val idle: Boolean = false,
    val todayCount: Int = 0,
)

/**
 * Options response for the verify screen; both lists default to empty.
 */
@Serializable
data class VerifyOptionsResponse(
    val items: List<VerifySelfPackageOption> = emptyList(),
    val makeupArtists: List<VerifyMakeupArtist> = emptyList(),
)

/** 核验通过结果：fulfillType photographer / storeB / null。 */
@Serializable
data class VerifyApproveResponse(
    val fulfillType: String? = null,
    val storeANeedAssign: Boolean = false,
)
