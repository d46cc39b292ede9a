/*
 * Exposes StoreAApi.updateSelfPackage as a suspend function value that takes a Long and a JSON
 * object and returns JSON.
 */
package com.pritarel.app.ui.selfpackages

import com.pritarel.app.data.remote.StoreAApi
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal fun saveUpdateFunction(api: StoreAApi): suspend (Long, JsonObject) -> JsonElement = api::updateSelfPackage
