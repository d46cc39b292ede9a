// Part of the stand-in backend for tests and local runs, not the real server.
package com.pritarel.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * One stored entity: a mutable map whose keys are the JSON field names the app reads.
 * Values are String, Long, Int, Double, Boolean, null, List, Map/Rec or JsonElement.
 * Keys starting with "_" are internal (e.g. "_password") and are left out of [toJson].
 */
class Rec(vararg pairs: Pair<String, Any?>) : LinkedHashMap<String, Any?>() {
    init { pairs.forEach { (k, v) -> put(k, v) } }

    val id: Long get() = l("id")

    /** String value, "" when missing or null. */
    fun s(key: String): String = when (val v = get(key)) {
        null, JsonNull -> ""
        is JsonPrimitive -> v.contentOrNull ?: ""
        else -> v.toString()
    }

    /** Long value, 0 when missing, null or not a number. */
    fun l(key: String): Long = when (val v = get(key)) {
        is Number -> v.toLong()
        is JsonPrimitive -> v.longOrNull ?: v.doubleOrNull?.toLong() ?: 0L
        else -> s(key).toLongOrNull() ?: 0L
    }

    /** Double value, 0.0 when missing, null or not a number. */
    fun d(key: String): Double = when (val v = get(key)) {
        is Number -> v.toDouble()
        is JsonPrimitive -> v.doubleOrNull ?: 0.0
        else -> s(key).toDoubleOrNull() ?: 0.0
    }

    fun b(key: String): Boolean = when (val v = get(key)) {
        is Boolean -> v
        is Number -> v.toInt() != 0
        is JsonPrimitive -> v.booleanOrNull ?: (v.longOrNull?.let { it != 0L } ?: false)
        else -> false
    }

    /** A nested list kept under [key], created empty when missing. */
    @Suppress("UNCHECKED_CAST")
    fun list(key: String): MutableList<Any?> = get(key) as? MutableList<Any?> ?: mutableListOf<Any?>().also { put(key, it) }

    /** Nested records kept under [key] (e.g. a package's "items"). */
    fun recs(key: String): List<Rec> = list(key).filterIsInstance<Rec>()

    /** Sets several fields at once; returns this. */
    fun patch(vararg pairs: Pair<String, Any?>): Rec = apply { pairs.forEach { (k, v) -> put(k, v) } }

    /** The JSON object the app reads: every field but the "_" ones. */
    fun toJson(): JsonObject = toJsonElement(this) as JsonObject

    /** Only the given fields, in that order. */
    fun pick(vararg keys: String): JsonObject = JsonObject(keys.associateWith { toJsonElement(get(it)) })
}

/** Turns stored values (Rec, Map, List, primitives, JsonElement) into JSON. */
fun toJsonElement(v: Any?): JsonElement = when (v) {
    null, Unit -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.filter { !it.key.toString().startsWith("_") }
        .associate { it.key.toString() to toJsonElement(it.value) })
    is Iterable<*> -> JsonArray(v.map { toJsonElement(it) })
    is Array<*> -> JsonArray(v.map { toJsonElement(it) })
    else -> JsonPrimitive(v.toString())
}

/** Turns request JSON into stored values: objects become Rec, arrays MutableList, numbers Long or Double. */
fun fromJson(e: JsonElement?): Any? = when (e) {
    null, JsonNull -> null
    is JsonObject -> Rec().apply { e.forEach { (k, v) -> put(k, fromJson(v)) } }
    is JsonArray -> e.map { fromJson(it) }.toMutableList()
    is JsonPrimitive -> when {
        e.isString -> e.content
        e.booleanOrNull != null -> e.booleanOrNull
        e.longOrNull != null -> e.longOrNull
        else -> e.doubleOrNull ?: e.content
    }
}

/** Builds a JSON object from pairs, converting values with [toJsonElement]: json("list" to recs, "count" to 3). */
fun json(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { it.first to toJsonElement(it.second) })

/** {"ok": true} */
fun ok(): JsonObject = json("ok" to true)

/** The record with that id, or null. */
fun List<Rec>.byId(id: Long?): Rec? = if (id == null) null else firstOrNull { it.id == id }

/** The record with that id, or a 404 with "[what]不存在". */
fun List<Rec>.need(id: Long?, what: String = "记录"): Rec = byId(id) ?: throw StubError(404, "${what}不存在")
