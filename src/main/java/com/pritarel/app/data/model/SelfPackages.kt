/*
 * Serializable shapes for self-run packages and the value/label options used for service types and
 * online channels. A package carries its fulfilment switches and the photo-store packages bound to
 * it, and each binding names its store and bound package. locationLimit is nullable here, unlike
 * the photo-store package model, so an absent limit stays distinct from 0.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 取值 + 展示名（服务类型、线上渠道）。 */
@Serializable
data class ChannelOption(
    val value: String = "",
    val label: String = "",
)

/**
 * 自营套餐。serviceType makeup / photography / both；isPreset 1 为预设；status "off" 为已下架；
 * defaultFulfill photographer / storeB。
 */
@Serializable
data class SelfPackageItem(
    val id: Long = 0,
    val name: String = "",
    val serviceType: String = "",
    val serviceTypeText: String = "",
    val price: Double = 0.0,
    val duration: String = "",
    val makeupDuration: String = "",
    val makeupWage: Double = 0.0,
    val includes: String = "",
    val description: String = "",
    val cover: String = "",
    val isPreset: Int = 0,
    val status: String = "",
    val locations: List<PackageLocationDto> = emptyList(),
    val locationLimit: Int? = null,
    val fulfillPhotographer: Boolean = false,
    val fulfillStoreB: Boolean = false,
    val defaultFulfill: String = "",
    val storeBindings: List<SelfPackageStoreBinding> = emptyList(),
)

/** 自营套餐绑定的摄影店及其套餐。 */
@Serializable
data class SelfPackageStoreBinding(
    val storeBId: Long = 0,
    val storeBName: String = "",
    val isDefault: Boolean = false,
    val packageId: Long? = null,
    val packageItemId: Long? = null,
    val packageName: String = "",
    val packageItemName: String = "",
    val packageItemPrice: Double? = null,
)

/**
 * Package list together with the service-type options offered for editing; both default to empty.
 */
@Serializable
data class SelfPackagesResponse(
    val list: List<SelfPackageItem> = emptyList(),
    val serviceTypes: List<ChannelOption> = emptyList(),
)
