/*
 * Loads one store's catalog detail and exposes it as a single immutable UiState through a
 * StateFlow. Callers first bind a store id and then call load, which fetches the detail and fills
 * display-ready price and duration text on each package. It also decodes the raw review JSON
 * leniently and wraps each review in a row with labelled sub-ratings and formatted text. Reviews
 * are kept as one list and also split by targetType "B" and "C". A failed fetch only clears the
 * loading flag.
 */
package com.pritarel.app.ui.storedetail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.core.decode
import com.pritarel.app.data.model.CatalogStoreDetail
import com.pritarel.app.data.model.PackageDto
import com.pritarel.app.data.model.ReviewDto
import com.pritarel.app.data.remote.CatalogApi
import com.pritarel.app.util.Format
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/** 门店详情页：套餐价格整理与评价列表（按 B/C 分组、评价维度）。 */
class StoreDetailViewModel : ViewModel() {

    /**
     * A display-ready view of one review. dims holds labelled sub-rating scores in the key order
     * of the JSON object.
     */
    data class ReviewRow(
        val review: ReviewDto,
        val dims: List<Pair<String, Int>>,
        val starsText: String,
        val hasContent: Boolean,
        val hasImages: Boolean,
        val hasReply: Boolean,
        val timeText: String,
        val customerText: String,
    )

    /**
     * With these defaults, storeBId 0 makes load do nothing, and loading is true before any fetch
     * finishes.
     */
    data class UiState(
        val storeBId: Long = 0,
        val store: CatalogStoreDetail? = null,
        val packages: List<PackageDto> = emptyList(),
        val reviews: List<ReviewRow> = emptyList(),
        val bReviews: List<ReviewRow> = emptyList(),
        val cReviews: List<ReviewRow> = emptyList(),
        val loading: Boolean = true,
        val cdEnabled: Boolean = true,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private val catalogApi: CatalogApi = ServiceLocator.catalogApi

    /**
     * Binding the same id again does nothing. A new id is only recorded and does not trigger a
     * fetch, so load must be called after bind.
     */
    fun bind(id: Long) {
        if (_state.value.storeBId == id) return
        _state.update { it.copy(storeBId = id) }
    }

    fun load() {
        val id = _state.value.storeBId
        // Ids of zero or below, including the unbound default, skip the fetch and leave loading
        // unchanged.
        if (id <= 0) return
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            try {
                // Any exception from this call through review decoration is caught below.
                val detail = catalogApi.detail(id)
                val pkgs = detail.packages.map { decorate(it) }
                val reviews = toReviewList(detail.reviews).map { decorateReview(it) }
                _state.update {
                    it.copy(
                        store = detail.store,
                        packages = pkgs,
                        reviews = reviews,
                        bReviews = reviews.filter { r -> r.review.targetType == "B" },
                        cReviews = reviews.filter { r -> r.review.targetType == "C" },
                        loading = false,
                    )
                }
            } catch (e: Exception) {
                // On failure, store, packages and reviews keep their previous values.
                _state.update { it.copy(loading = false) }
            }
        }
    }

    /**
     * Shown prices come from the cheapest item and fall back to the package's own values. For
     * example, items priced 199 and 159 show formatMoney(159), and with no item prices the text is
     * formatMoney(pkg.price). The settle text is empty when neither an item nor the package has a
     * settle price, and hasSettlePrice is then false.
     */
    private fun decorate(pkg: PackageDto): PackageDto {
        val prices = pkg.items.mapNotNull { it.price }
        val settle = pkg.items.mapNotNull { it.storeASettlePrice }
        val minPrice = prices.minOrNull()
        val minSettle = settle.minOrNull()
        val hasItems = pkg.items.isNotEmpty()
        return pkg.copy(
            hasItems = hasItems,
            priceText = minPrice?.let { Format.formatMoney(it) } ?: Format.formatMoney(pkg.price),
            settlePriceText = minSettle?.let { Format.formatMoney(it) }
                ?: pkg.storeASettlePrice?.let { Format.formatMoney(it) }.orEmpty(),
            hasSettlePrice = minSettle != null || pkg.storeASettlePrice != null,
            durationText = if (pkg.items.isNotEmpty()) pkg.items.first().let {
                // Only the first item's duration is used, and a blank one falls back to the
                // package duration.
                if (it.duration.isBlank()) pkg.duration else it.duration
            } else pkg.duration,
        )
    }

    private fun decorateReview(r: ReviewDto): ReviewRow {
        val dims = buildList {
            r.subRatings?.let { sub ->
                sub.keys.forEach { k ->
                    val v = (sub[k] as? JsonPrimitive)?.content?.toIntOrNull() ?: return@forEach
                    // Keys without a label are shown under the raw key.
                    add((dimLabels[k] ?: k) to v)
                }
            }
        }
        return ReviewRow(
            review = r,
            dims = dims,
            starsText = "${r.stars}星",
            hasContent = r.content.isNotBlank(),
            hasImages = r.images.isNotEmpty(),
            hasReply = r.reply.isNotBlank(),
            timeText = Format.formatDateTime(r.createdAt),
            customerText = r.customerName.ifBlank { "匿名顾客" },
        )
    }

    /**
     * A missing or non-array element yields an empty list. Entries that fail to decode are
     * skipped, so one bad review doesn't drop the rest.
     */
    private fun toReviewList(el: JsonElement?): List<ReviewDto> {
        val arr = el as? JsonArray ?: return emptyList()
        return arr.mapNotNull { runCatching { decode(it, ReviewDto.serializer()) }.getOrNull() }
    }

    /**
     * Maps sub-rating keys to the display labels used in dims.
     */
    private val dimLabels = mapOf(
        "shootQuality" to "拍摄质量",
        "retouch" to "修图效果",
        "storeEnv" to "店铺环境",
        "makeupSatisfaction" to "妆造满意程度",
        "emotionValue" to "情绪价值",
        "poseGuide" to "动作指导",
        "hygiene" to "个人卫生",
    )
}
