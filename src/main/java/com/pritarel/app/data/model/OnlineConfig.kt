/*
 * Serializable shapes for the online channel configuration: per-channel package bindings, the
 * self-run packages that can be bound, and the channel choices. Nullable storeAPackage fields let
 * a screen tell a self-run binding from an older photo-store one. targetType is @Transient, so it
 * is never read from or written to JSON and always starts empty.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * 线上渠道套餐绑定：channel meituan / douyin / other；status on / off。
 * 新版绑定自营套餐（storeAPackage*），旧版绑定摄影店套餐（package*）；targetType 由页面标记。
 */
@Serializable
data class OnlinePackageBinding(
    val id: Long = 0,
    val channel: String = "",
    val name: String = "",
    val price: Double = 0.0,
    val status: String = "",
    val storeAPackageId: Long? = null,
    val storeAPackageName: String = "",
    val storeAPackageServiceType: String? = null,
    val storeAPackagePrice: Double? = null,
    val packageName: String = "",
    val packagePrice: Double? = null,
    val packageItemPrice: Double? = null,
    @Transient val targetType: String = "",
)

/** 可绑定的自营套餐。 */
@Serializable
data class OnlineSelfPackageOption(
    val id: Long = 0,
    val name: String = "",
    val serviceType: String = "",
    val price: Double = 0.0,
    val status: String = "",
)

/**
 * Whole config response; qrToken stays an opaque string and every list defaults to empty.
 */
@Serializable
data class OnlineConfigResponse(
    val qrToken: String = "",
    val packages: List<OnlinePackageBinding> = emptyList(),
    val selfPackages: List<OnlineSelfPackageOption> = emptyList(),
    val channels: List<ChannelOption> = emptyList(),
)
