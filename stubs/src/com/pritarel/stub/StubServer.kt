// Part of the stand-in backend for tests and local runs, not the real server.
package com.pritarel.stub

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The area route files; a new area adds its file and one line here. */
private val AREAS: List<(StubServer) -> Unit> = listOf(
    ::registerImageRoutes,
    ::registerAuthRoutes,
    ::registerCommonRoutes,
    ::registerCooperationRoutes,
    ::registerOnlineConfigRoutes,
    ::registerOrderRoutes,
    ::registerVerifyRoutes,
    ::registerBillRoutes,
    ::registerNewOrderRoutes,
    ::registerSelfPackageRoutes,
    ::registerAreaARoutes,
)

/** A failure answered as [status] with {"message": message}. */
class StubError(val status: Int, message: String) : Exception(message)

/** Throws a [StubError]. */
fun fail(status: Int, message: String): Nothing = throw StubError(status, message)

/** A mobile phone number as the routes accept it: 11 digits starting with 1. */
val PHONE = Regex("^1\\d{10}$")

/** A non-JSON answer (image, file download). */
class Raw(val bytes: ByteArray, val contentType: String, val headers: Map<String, String> = emptyMap())

/** One incoming request, as the route handlers see it. */
class Req(
    val server: StubServer,
    val method: String,
    val path: String,
    /** Path parameters from the route pattern, e.g. "id" for "/api/orders/{id}". */
    val params: Map<String, String>,
    /** Query parameters (URL-decoded; the last one wins). */
    val query: Map<String, String>,
    /** The JSON body with every data:image string already stored and replaced by its "/api/img/…" path. */
    val body: JsonObject,
    val headers: Headers,
) {
    val db: Db get() = server.db

    /** The signed-in user, or null (null only under the open paths /api/auth/… and /api/img/…). */
    var userOrNull: Rec? = null
        internal set

    /** The signed-in user; 401 when there is none. */
    val user: Rec get() = userOrNull ?: fail(401, "请先登录")

    /** The store-A id of the signed-in user (0 when none). */
    val storeAId: Long get() = user.l("storeAId")

    fun param(name: String): String = params[name] ?: fail(400, "缺少参数 $name")
    fun paramLong(name: String): Long = param(name).toLongOrNull() ?: fail(400, "参数错误")

    /** A query parameter, null when missing or empty. */
    fun q(name: String): String? = query[name]?.takeIf { it.isNotEmpty() }
    fun qBool(name: String): Boolean = q(name).let { it == "true" || it == "1" }

    /** A body field as text, "" when missing or null. */
    fun str(name: String): String = strOrNull(name) ?: ""
    fun strOrNull(name: String): String? = (body[name] as? JsonPrimitive)?.contentOrNull
    fun long(name: String): Long? = (body[name] as? JsonPrimitive)?.let { it.longOrNull ?: it.doubleOrNull?.toLong() }
    fun double(name: String): Double? = (body[name] as? JsonPrimitive)?.doubleOrNull
    fun bool(name: String): Boolean? = (body[name] as? JsonPrimitive)?.let { it.booleanOrNull ?: it.longOrNull?.let { n -> n != 0L } }
    fun obj(name: String): JsonObject? = body[name] as? JsonObject
    fun arr(name: String): JsonArray? = body[name] as? JsonArray

    /** A body text field that must not be blank (trimmed); 400 [message] otherwise. */
    fun required(name: String, message: String): String = str(name).trim().ifEmpty { fail(400, message) }
}

/**
 * The stand-in backend: an HTTP server on 127.0.0.1 over an in-memory, freshly seeded [Db].
 * Tests: `val s = StubServer(); val port = s.start()` … `s.stop()`.
 */
class StubServer {
    val db = Db()

    private class Route(val method: String, val segments: List<String>, val handler: (Req) -> Any?) {
        val paramCount = segments.count { it.startsWith("{") }

        fun match(parts: List<String>): Map<String, String>? {
            if (parts.size != segments.size) return null
            val out = HashMap<String, String>()
            for (i in parts.indices) {
                val seg = segments[i]
                if (seg.startsWith("{") && seg.endsWith("}")) out[seg.substring(1, seg.length - 1)] = parts[i]
                else if (seg != parts[i]) return null
            }
            return out
        }
    }

    private val routes = mutableListOf<Route>()
    private var http: HttpServer? = null
    private var executor: ExecutorService? = null

    /**
     * Tests: a request whose URI (path and query) contains this text is answered only at [release], so an
     * older request can answer after a newer one. Its answer is worked out when it arrives.
     */
    @Volatile var hold: String? = null
    private val held = mutableListOf<() -> Unit>()

    /** Sends the answers held back by [hold]. */
    fun release() = synchronized(held) { held.toList().also { held.clear() } }.forEach { it() }

    init { AREAS.forEach { it(this) } }

    /**
     * Registers a handler for [method] ("GET", "POST", "PUT", "DELETE") and [pattern] ("/api/orders/{id}").
     * The handler returns a JsonElement, a Rec/Map/List (converted with [toJsonElement]), a [Raw],
     * or Unit/null for {"ok": true}; it throws [StubError] (see [fail]) for a failure.
     * A literal segment wins over a parameter ("/api/img/store-qr.png" over "/api/img/{name}").
     */
    fun route(method: String, pattern: String, handler: (Req) -> Any?) {
        routes += Route(method.uppercase(), pattern.trim('/').split("/"), handler)
    }

    /** The user for "Authorization: Bearer <token>", or null. */
    fun currentUser(headers: Headers): Rec? {
        val auth = headers.getFirst("Authorization") ?: return null
        if (!auth.startsWith("Bearer ")) return null
        return db.userByToken(auth.removePrefix("Bearer ").trim())
    }

    /** Starts listening on 127.0.0.1:[port] (0 = any free port) and returns the port. */
    fun start(port: Int = 0): Int {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        // One thread: handlers never run at the same time, so the Db needs no locking.
        val pool = Executors.newSingleThreadExecutor { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        server.executor = pool
        server.createContext("/") { ex -> handle(ex) }
        server.start()
        http = server
        executor = pool
        return server.address.port
    }

    fun stop() {
        http?.stop(0)
        executor?.shutdownNow()
        http = null
        executor = null
    }

    private fun handle(ex: HttpExchange) {
        var status = 200
        var bytes: ByteArray
        var type = "application/json; charset=utf-8"
        var extra: Map<String, String> = emptyMap()
        try {
            val result = dispatch(ex)
            if (result is Raw) {
                bytes = result.bytes; type = result.contentType; extra = result.headers
            } else {
                val el = if (result == null || result == Unit) ok() else toJsonElement(result)
                bytes = el.toString().toByteArray()
            }
        } catch (e: StubError) {
            status = e.status
            bytes = json("message" to e.message).toString().toByteArray()
        } catch (e: Exception) {
            status = 500
            log("error on ${ex.requestMethod} ${ex.requestURI}: $e")
            bytes = json("message" to "服务器错误：${e.message}").toString().toByteArray()
        }
        val send = {
            try {
                ex.responseHeaders.add("Content-Type", type)
                extra.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
                ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
            } finally {
                ex.close()
            }
        }
        if (hold?.let { it in ex.requestURI.toString() } == true) synchronized(held) { held += send } else send()
    }

    private fun dispatch(ex: HttpExchange): Any? {
        val method = ex.requestMethod.uppercase()
        val rawPath = ex.requestURI.rawPath ?: "/"
        val parts = rawPath.trim('/').split("/").map { URLDecoder.decode(it.replace("+", "%2B"), Charsets.UTF_8) }
        val path = "/" + parts.joinToString("/")
        val matched = routes.filter { it.method == method }
            .mapNotNull { r -> r.match(parts)?.let { r to it } }
            .minByOrNull { it.first.paramCount }
            ?: fail(404, "接口不存在")
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
            val i = it.indexOf('=')
            if (i < 0) decode(it) to "" else decode(it.substring(0, i)) to decode(it.substring(i + 1))
        }
        val text = ex.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
        val parsed = if (text.isBlank()) JsonObject(emptyMap()) else
            runCatching { Json.parseToJsonElement(text) }.getOrElse { fail(400, "请求格式错误") }
        val body = db.storeImages(parsed) as? JsonObject ?: JsonObject(emptyMap())
        val req = Req(this, method, path, matched.second, query, body, ex.requestHeaders)
        req.userOrNull = currentUser(ex.requestHeaders)
        val open = path.startsWith("/api/auth/") || path.startsWith("/api/img/")
        if (!open && req.userOrNull == null) fail(401, "请先登录")
        return matched.first.handler(req)
    }

    private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)
}

/** Writes a line to the server log (stdout). */
fun log(line: String) = println("[stub] $line")

/** Runs the stand-in alone: port from the first argument, else 8080. */
fun main(args: Array<String>) {
    val port = StubServer().start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println("Stub backend at http://127.0.0.1:$port")
    Thread.currentThread().join()
}
