/*
 * Holds a self-package form's inputs as one immutable value; a no-argument instance is a blank
 * form, and price and durations stay unparsed strings.
 */
package com.pritarel.app.ui.selfpackages

import com.pritarel.app.data.model.PackageLocationDto

/**
 * All fields are val, so edits produce a new instance via copy().
 */
data class SelfPackageForm(
    val name: String = "",
    val serviceTypeIndex: Int = 0,
    val price: String = "",
    val duration: String = "",
    val makeupDuration: String = "",
    val makeupWage: String = "",
    val isPreset: Boolean = false,
    val includes: String = "",
    val description: String = "",
    val cover: String = "",
    val locations: List<PackageLocationDto> = emptyList(),
    val locationLimit: Int? = null,
    val fulfillPhotographer: Boolean = false,
    val fulfillStoreB: Boolean = false,
    val storeList: List<StoreRow> = emptyList(),
)
