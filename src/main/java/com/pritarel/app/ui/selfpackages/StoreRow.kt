/*
 * Immutable state for one row: a store's index, id and name, the chosen package and item by index,
 * id and name, their option lists, and load status.
 */
package com.pritarel.app.ui.selfpackages

import com.pritarel.app.data.model.PackageDto
import com.pritarel.app.data.model.PackageItemDto

/**
 * As a data class, equality compares every field, including both lists and requestKey, and changes
 * are made through copy().
 */
data class StoreRow(
    val storeBIndex: Int = -1,
    val storeBId: Long = 0L,
    val storeBName: String = "",
    val packageIndex: Int = -1,
    val packageItemIndex: Int = -1,
    val isDefault: Boolean = false,
    val packages: List<PackageDto> = emptyList(),
    val items: List<PackageItemDto> = emptyList(),
    val packageId: Long? = null,
    val packageItemId: Long? = null,
    val packageName: String = "",
    val packageItemName: String = "",
    val requestKey: Long = 0L,
    val loading: Boolean = false,
    val loadError: String = ""
)
