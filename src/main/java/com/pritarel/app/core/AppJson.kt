/*
 * One shared Json setup for responses and stored session data. It skips unknown keys, lets null
 * fall back to a field's default, leaves out nulls when encoding, and accepts lenient syntax.
 */
package com.pritarel.app.core

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

object AppJson {
    val instance: Json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
        isLenient = true
    }
}

fun <T> decode(element: JsonElement, deserializer: DeserializationStrategy<T>): T =
    AppJson.instance.decodeFromJsonElement(deserializer, element)
