package com.pritarel.app.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonElement

/** 摄影店（B 店）列表项；isCoop 由页面按合作关系标记。 */
@Serializable
data class CatalogStore(
    val id: Long = 0,
    val name: String = "",
    val logo: String = "",
    val address: String = "",
    val phone: String = "",
    val contactName: String = "",
    val intro: String = "",
    val rating: Double = 0.0,
    val reviewCount: Int = 0,
    @Transient val isCoop: Boolean = false,
)

/** 摄影店详情。 */
@Serializable
data class CatalogStoreDetail(
    val name: String = "",
    val logo: String = "",
    val address: String = "",
    val locationName: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
    val intro: String = "",
    val phone: String = "",
    val serviceWechat: String = "",
    val contactName: String = "",
)

/** 摄影店详情响应：reviews 为 ReviewDto 数组，由调用方逐条解析。 */
@Serializable
data class StoreBDetailResponse(
    val store: CatalogStoreDetail? = null,
    val packages: List<PackageDto> = emptyList(),
    val reviews: JsonElement? = null,
)

/**
 * 摄影店套餐。storeASettlePrice 为妆造店合约价；locationLimit 为 0 表示不限。
 * 标 @Transient 的是页面整理后的展示字段。
 */
@Serializable
data class PackageDto(
    val id: Long = 0,
    val name: String = "",
    val cover: String = "",
    val price: Double = 0.0,
    val storeASettlePrice: Double? = null,
    val duration: String = "",
    val sales: Int = 0,
    val includes: String = "",
    val description: String = "",
    val items: List<PackageItemDto> = emptyList(),
    val locations: List<PackageLocationDto> = emptyList(),
    val locationLimit: Int = 0,
    @Transient val priceText: String = "",
    @Transient val settlePriceText: String = "",
    @Transient val durationText: String = "",
    @Transient val priceFromMin: Boolean = false,
    @Transient val settleFromMin: Boolean = false,
    @Transient val hasItems: Boolean = false,
    @Transient val hasMultiItems: Boolean = false,
    @Transient val hasSettlePrice: Boolean = false,
)

/** 套餐内容（套餐下的可选项）。 */
@Serializable
data class PackageItemDto(
    val id: Long = 0,
    val name: String = "",
    val itemName: String = "",
    val fullName: String = "",
    val groupItemName: String = "",
    val includes: String = "",
    val price: Double? = null,
    val storeASettlePrice: Double? = null,
    val duration: String = "",
    val remainingItems: List<RemainingItemDto> = emptyList(),
)

/** 套餐内容的余量。 */
@Serializable
data class RemainingItemDto(
    val remain: Int = 0,
    val total: Int = 0,
)

/** 套餐拍摄地点。 */
@Serializable
data class PackageLocationDto(
    val address: String = "",
    val name: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
)
