package com.pritarel.app.ui.selfpackages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pritarel.app.data.model.ChannelOption
import com.pritarel.app.data.model.PackageDto
import com.pritarel.app.data.model.SelfPackageItem
import com.pritarel.app.ui.components.PickerField
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.Format

@Composable
private fun StorePickerRow(
    row: StoreRow,
    m: ASelfPackagesViewModel,
    idx: Int,
    scope: RowScope,
) {
    // While items are not loaded, or the saved item is gone, the index misses and the saved
    // packageItemName is shown.
    PickerField(
        row.items.map { it.name },
        row.packageItemIndex,
        row.items.getOrNull(row.packageItemIndex)?.name ?: row.packageItemName, { m.pickStoreItem(idx, it) },
        "选择内容（可选）",
        modifier = with(scope) { Modifier.weight(1f) },
    )
}

/** 添加一行合作摄影店。 */
private fun addStoreAction(m: ASelfPackagesViewModel) = m.addStore()

@Composable
internal fun CheckSquare(checked: Boolean) {
    Box(
        Modifier
            .size(rpx(36))
            .background(if (checked) Pal.brand else Pal.white, RoundedCornerShape(rpx(8)))
            .border(rpx(2), if (checked) Pal.brand else Pal.ink14, RoundedCornerShape(rpx(8))),
        contentAlignment = Alignment.Center,
    ) {
        if (checked) Text("✓", color = Pal.onBrand, fontSize = rpxText(24))
    }
}

/**
 * Unknown types are shown unchanged.
 */
fun serviceText(t: String) = when (t) {
    "makeup" -> "纯妆造"
    "photography" -> "纯摄影"
    "both" -> "妆造+摄影"
    else -> t
}

fun bindTextOf(row: SelfPackageItem): String {
    if (row.serviceType == "makeup") return "本店自履约（纯妆造）"
    val parts = mutableListOf<String>()
    if (row.fulfillPhotographer) parts += "摄影师 · 手动派单驻店摄影师"
    if (row.fulfillStoreB) parts +=
        "摄影店 · " + row.storeBindings.joinToString("、") { b ->
            val p = b.packageItemPrice
            // The price is shown only when it is above zero. Null or 0.0 omits it.
            val price = if (p != null && p > 0.0) " 合作价¥${Format.money(p)}" else ""
            (b.storeBName.ifBlank { "摄影店#${b.storeBId}" }) + price + if (b.isDefault) "（默认）" else "（备选）"
        }
    // Without a fulfiller, no default tag is added.
    if (parts.isEmpty()) return "未配置履约方"
    val defTag = when (row.defaultFulfill) {
        "photographer" -> "（默认：摄影师）"
        "storeB" -> "（默认：摄影店）"
        else -> ""
    }
    // The default tag follows only the last line. With both parts it sits after the store line.
    return parts.joinToString("\n") + defTag
}

fun getSELF_PACKAGE_TEMPLATES(): List<SelfPackageTemplate> = SELF_PACKAGE_TEMPLATES

fun selfPackageFormFromRow(
    row: SelfPackageItem,
    serviceTypes: List<ChannelOption>,
    coopStores: List<Pair<Long, String>>,
    asPreset: Boolean,
): SelfPackageForm {
    // A preset copied as a new package is never marked preset. serviceTypeIdx is -1 when the row's
    // type is not among serviceTypes. A wage of zero or less becomes an empty field. Pure makeup
    // rows drop both fulfilment flags and all store bindings.
    return SelfPackageForm(
        name = row.name,
        serviceTypeIndex = serviceTypes.indexOfFirst { it.value == row.serviceType },
        price = row.price.toString(),
        duration = row.duration,
        makeupDuration = row.makeupDuration,
        makeupWage = if (row.makeupWage > 0) row.makeupWage.toString() else "",
        isPreset = if (asPreset) false else (row.isPreset == 1),
        includes = row.includes,
        description = row.description,
        cover = row.cover,
        locations = row.locations,
        locationLimit = row.locationLimit,
        fulfillPhotographer = row.serviceType != "makeup" && row.fulfillPhotographer,
        fulfillStoreB = row.serviceType != "makeup" && row.fulfillStoreB,
        storeList = if (row.serviceType == "makeup") emptyList() else row.storeBindings.map { b ->
            val sIdx = coopStores.indexOfFirst { it.first == b.storeBId }
            // A blank saved name falls back to the coop store list, then to "摄影店#id".
            val sName = b.storeBName.ifBlank {
                coopStores.firstOrNull { it.first == b.storeBId }?.second ?: "摄影店#${b.storeBId}"
            }
            StoreRow(storeBIndex = sIdx, storeBId = b.storeBId, storeBName = sName, isDefault = b.isDefault,
                packageId = b.packageId, packageItemId = b.packageItemId,
                packageName = b.packageName, packageItemName = b.packageItemName)
        },
    )
}

fun StoreRow.withPackages(candidates: List<PackageDto>): StoreRow {
    // pi is -1 when packageId is not among the candidates. Then items is empty and
    // packageItemIndex is also -1. Loading and error state are cleared in every case.
    val pi = candidates.indexOfFirst { it.id == packageId }
    val items = candidates.getOrNull(pi)?.items ?: emptyList()
    return copy(packages = candidates,
        packageIndex = pi,
        items = items,
        packageItemIndex = items.indexOfFirst { it.id == packageItemId },
        loading = false,
        loadError = "")
}
