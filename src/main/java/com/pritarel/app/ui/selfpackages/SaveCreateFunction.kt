/*
 * Exposes StoreAApi.createSelfPackage as a suspend function value that takes a JSON object and
 * returns the JSON reply.
 */
package com.pritarel.app.ui.selfpackages

import com.pritarel.app.data.remote.StoreAApi
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal fun saveCreateFunction(api: StoreAApi): suspend (JsonObject) -> JsonElement = api::createSelfPackage
