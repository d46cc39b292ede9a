/*
 * Exposes StoreAApi.setSelfPackagePreset as a suspend function value that takes a Long and a
 * Boolean.
 */
package com.pritarel.app.ui.selfpackages

import com.pritarel.app.data.remote.StoreAApi
import kotlinx.serialization.json.JsonElement

internal fun savePresetFunction(api: StoreAApi): suspend (Long, Boolean) -> JsonElement = api::setSelfPackagePreset
