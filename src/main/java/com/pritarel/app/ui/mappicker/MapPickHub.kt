/*
 * Carries a picked location from the picker screen back to the page that opened it, through a
 * single callback held in a process-wide object. The opener registers with setOnResult before
 * showing the picker, and the picker calls deliver once with a result or null. initialJson and
 * parse pass the starting values into the picker as one string.
 */
package com.pritarel.app.ui.mappicker

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** 地图选点的结果中转：发起页先登记回调，选点页确认或取消时交回结果。 */
object MapPickHub {
    data class Picked(val name: String, val address: String, val lat: Double, val lng: Double)

    /**
     * Holds one callback at a time; a second setOnResult replaces the first.
     */
    private var onResult: ((Picked?) -> Unit)? = null

    fun setOnResult(cb: (Picked?) -> Unit) {
        onResult = cb
    }

    /** 交回结果（取消为 null），回调只用一次。 */
    fun deliver(picked: Picked?) {
        val cb = onResult
        // The slot is cleared before the call, so later deliver calls do nothing. A callback that
        // registers a new callback keeps it.
        onResult = null
        cb?.invoke(picked)
    }

    fun initialJson(lat: Double?, lng: Double?, name: String, address: String): String = buildJsonObject {
        // Null coordinates are left out of the JSON, and parse then reads them as 0.0.
        lat?.let { put("lat", it) }
        lng?.let { put("lng", it) }
        put("name", name)
        put("address", address)
    }.toString()

    /** 解析 [initialJson] 的内容，坐标缺省为 0。 */
    fun parse(json: String): Picked {
        // Malformed input gives a null object, so every field falls back to an empty string or
        // 0.0.
        val o = runCatching { Json.parseToJsonElement(json).jsonObject }.getOrNull()
        fun str(k: String) = o?.get(k)?.jsonPrimitive?.content.orEmpty()
        // A missing or non-numeric coordinate becomes 0.0.
        fun num(k: String) = o?.get(k)?.jsonPrimitive?.doubleOrNull ?: 0.0
        return Picked(str("name"), str("address"), num("lat"), num("lng"))
    }
}
