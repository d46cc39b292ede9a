/*
 * Reads MeResponse and LoginResponse fields that the server may send loosely typed. profile is
 * kept only when it is a JSON object, and frozen goes through frozenOf. Both response types get
 * the same pair so login and refresh interpret the fields identically.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/** me() 的 profile：是 JSON 对象时返回，否则 null。 */
val MeResponse.profileObject: JsonObject?
    get() = profile as? JsonObject

/** me() 的 frozen：true / 非 0 数字 / "true" 视为冻结。 */
val MeResponse.frozenBool: Boolean
    get() = frozenOf(frozen)

val LoginResponse.profileObject: JsonObject?
    get() = profile as? JsonObject

val LoginResponse.frozenBool: Boolean
    get() = frozenOf(frozen)

/**
 * Returns false for a missing value, an object or an array. Otherwise it tries a boolean, then a
 * number. Examples: true gives true, 0 gives false, 2 or "1" gives true, "yes" or JsonNull gives
 * false.
 */
internal fun frozenOf(el: JsonElement?): Boolean {
    val p = el as? JsonPrimitive ?: return false
    p.booleanOrNull?.let { return it }
    p.doubleOrNull?.let { return it != 0.0 }
    return p.content == "true"
}
