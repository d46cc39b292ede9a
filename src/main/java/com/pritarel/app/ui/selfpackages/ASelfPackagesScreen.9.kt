package com.pritarel.app.ui.selfpackages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pritarel.app.ui.components.CropRequest
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

fun SelfPackageForm.toPayload(serviceType: String): JsonObject {
    val cleanName = name.trim()
    val needMakeup = serviceType != "photography"
    val cleanMakeupDuration = if (needMakeup) makeupDuration.trim() else ""
    // A blank or unparsable wage becomes 0.0 rather than failing validation, and packages without
    // makeup always send 0.0.
    val cleanMakeupWage = if (needMakeup) makeupWage.trim().toDoubleOrNull() ?: 0.0 else 0.0
    val priceNumber = price.trim().toDoubleOrNull()

    // Each require throws IllegalArgumentException with its message, so the first failed rule in
    // this order is the one reported.
    require(serviceType in listOf("makeup", "photography", "both")) { "请选择服务类型" }
    require(cleanName.isNotEmpty()) { "请填写套餐名称" }
    require(cleanName.length <= 40) { "套餐名称不能超过40字" }
    require(priceNumber != null && priceNumber.isFinite() && priceNumber >= 0) { "请填写正确的套餐价格" }
    require(duration.trim().length <= 20) { "拍摄时长不能超过20字" }
    require(cleanMakeupDuration.length <= 20) { "妆造时长不能超过20字" }
    require(cleanMakeupWage.isFinite() && cleanMakeupWage >= 0) { "化妆师工资不能为负数" }

    if (serviceType != "makeup") {
        require(fulfillPhotographer || fulfillStoreB) { "请勾选履约方（摄影师或摄影店）" }
        // A storeBId of zero or less marks a row with no store picked.
        require(!fulfillStoreB || (storeList.isNotEmpty() && storeList.all { it.storeBId > 0 })) { "请为每行选择摄影店" }
        if (fulfillStoreB) {
            require(storeList.size <= 20) { "最多绑定20家摄影店" }
            val selectedStoreIds = storeList.map { it.storeBId }
            require(selectedStoreIds.distinct().size == selectedStoreIds.size) { "同一摄影店不要重复添加" }
            require(storeList.count { it.isDefault } <= 1) { "只能设置一家默认摄影店" }
            require(storeList.all { !it.loading }) { "摄影店套餐正在加载，请稍候" }
            require(storeList.all { it.loadError.isBlank() }) { "摄影店套餐加载失败，请先重试加载" }
            // The chosen package must still sit at its stored index with the same id, so a stale
            // index after the store's package list reloads fails here.
            require(storeList.all { store ->
                store.packageId != null &&
                    store.packages.getOrNull(store.packageIndex)?.id == store.packageId
            }) { "请为每家摄影店选择可用套餐" }
            // A null item id means no item is bound; otherwise the item at the stored index must
            // carry that id.
            require(storeList.all { store ->
                store.packageItemId == null ||
                    store.items.getOrNull(store.packageItemIndex)?.id == store.packageItemId
            }) { "原绑定套餐内容不可用，请重新选择" }
        }
    }

    return buildJsonObject {
        put("name", cleanName)
        put("serviceType", serviceType)
        put("price", priceNumber)
        put("duration", duration.trim())
        put("makeupDuration", cleanMakeupDuration)
        put("makeupWage", cleanMakeupWage)
        put("includes", includes.trim())
        put("description", description.trim())
        put("cover", cover)
        put("locations", buildJsonArray {
            locations.forEach { location ->
                add(buildJsonObject {
                    put("address", location.address)
                    put("name", location.name)
                    put("lat", location.lat)
                    put("lng", location.lng)
                })
            }
        })
        // Non-positive limits are sent as null.
        put("locationLimit", locationLimit?.takeIf { it > 0 })
        // Makeup-only packages are stored without a fulfiller.
        put("fulfillPhotographer", serviceType != "makeup" && fulfillPhotographer)
        put("fulfillStoreB", serviceType != "makeup" && fulfillStoreB)
        put("stores", buildJsonArray {
            if (serviceType != "makeup" && fulfillStoreB) {
                storeList.forEachIndexed { index, store ->
                    add(buildJsonObject {
                        put("storeBId", store.storeBId)
                        put("packageId", store.packageId)
                        put("packageItemId", store.packageItemId)
                        // The first store becomes the default when none is marked.
                        put("isDefault", store.isDefault || (index == 0 && storeList.none { it.isDefault }))
                    })
                }
            }
        })
    }
}

private fun aSelfPackagesScreenState(state: State<ASelfPackagesViewModel.UiState>): ASelfPackagesViewModel.UiState {
    return state.value
}

private fun aSelfPackagesScreenSetCrop(state: MutableState<CropRequest?>, request: CropRequest) {
    state.value = request
}

private fun packagePanelState(state: State<ASelfPackagesViewModel.UiState>): ASelfPackagesViewModel.UiState {
    return state.value
}

suspend fun persistSelfPackage(
    panelId: Long,
    payload: JsonObject,
    preset: Boolean,
    create: suspend (JsonObject) -> JsonElement,
    update: suspend (Long, JsonObject) -> JsonElement,
    setPreset: suspend (Long, Boolean) -> JsonElement,
    onPackageSaved: (Long) -> Unit
) {
    // A positive panel id edits that package; zero or negative creates a new one.
    val savedId = if (panelId > 0L) {
        update(panelId, payload)
        panelId
    } else {
        // A new package's id is read from the "package" object in the create response.
        val result = create(payload)
        val id = ((result as? JsonObject)?.get("package") as? JsonObject)
            ?.get("id")
            ?.let { it as? JsonPrimitive }
            ?.longOrNull
            ?.takeIf { it > 0L }
        // A missing or non-positive id aborts before any callback or preset write happens.
        id ?: throw MissingSelfPackageId()
    }
    // This runs before the preset write, so if setPreset throws, the package is already saved and
    // reported.
    onPackageSaved(savedId)
    // The preset flag is written only after the package fields have been saved.
    setPreset(savedId, preset)
}
