/*
 * Sends every backend call through one blocking HttpURLConnection routine that runs on
 * Dispatchers.IO. The JSON verbs call request, parse its bytes, and return JsonNull for an empty
 * body; download returns the raw bytes with lowercased headers. Errors come back as ApiException,
 * with status 0 for I/O failures and the HTTP status otherwise. The toast, and for 401 the Session
 * logout, happen before the throw. The bearer token is read fresh from Session on each request, so
 * a login or logout takes effect on the next call.
 */
package com.pritarel.app.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * status is 0 when no HTTP response was read (from networkFailure); otherwise it is the non-2xx
 * HTTP code.
 */
class ApiException(message: String, val status: Int) : Exception(message)

/**
 * JSON over HTTP against [AppConfig.BASE_URL], with the session's token.
 * A failure toasts the server's message and throws [ApiException]; a 401 also ends the session.
 */
class ApiClient(private val session: Session) {

    /**
     * Header names are lowercased and repeated values are comma-joined, so a lookup by
     * "content-type" works whatever case the server sent.
     */
    data class DownloadResult(val bytes: ByteArray, val headers: Map<String, String>)

    /**
     * Null query values are omitted from the URL, so an optional parameter can be passed as null
     * instead of being left out of the map.
     */
    suspend fun get(path: String, query: Map<String, Any?> = emptyMap()): JsonElement =
        parse(request("GET", path, query, null).bytes)

    /**
     * With no body given, "{}" is sent with a JSON content type.
     */
    suspend fun post(path: String, body: JsonElement = JsonObject(emptyMap())): JsonElement =
        parse(request("POST", path, emptyMap(), body).bytes)

    suspend fun put(path: String, body: JsonElement = JsonObject(emptyMap())): JsonElement =
        parse(request("PUT", path, emptyMap(), body).bytes)

    suspend fun delete(path: String): JsonElement =
        parse(request("DELETE", path, emptyMap(), null).bytes)

    /**
     * Same GET as get, but the bytes are returned unparsed along with the headers, for responses
     * that are not JSON.
     */
    suspend fun download(path: String, query: Map<String, Any?> = emptyMap()): DownloadResult =
        request("GET", path, query, null)

    /**
     * An empty body becomes JsonNull instead of a parse error, so 2xx responses without content
     * still succeed.
     */
    private fun parse(bytes: ByteArray): JsonElement =
        if (bytes.isEmpty()) JsonNull else AppJson.instance.parseToJsonElement(bytes.toString(Charsets.UTF_8))

    /**
     * Performs the blocking connection work on the IO dispatcher and turns every IOException into
     * ApiException through networkFailure.
     */
    private suspend fun request(method: String, path: String, query: Map<String, Any?>, body: JsonElement?): DownloadResult =
        withContext(Dispatchers.IO) {
            /**
             * Keys are appended as given and only values are URL-encoded. Example: mapOf("kw" to
             * "a b", "page" to null) gives "kw=a+b".
             */
            val q = query.filterValues { it != null }.entries.joinToString("&") { (k, v) ->
                k + "=" + URLEncoder.encode(v.toString(), "UTF-8")
            }
            /**
             * If the path already carries a query, the extra one is joined with '&'. Example:
             * "/x?a=1" plus "b=2" gives BASE_URL + "/x?a=1&b=2".
             */
            val url = AppConfig.BASE_URL + path + if (q.isEmpty()) "" else (if ('?' in path) "&" else "?") + q
            /**
             * Opening the connection and writing the body can both fail before a status exists, so
             * this block has its own catch.
             */
            val conn = try {
                (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = method
                    connectTimeout = 10_000
                    readTimeout = 20_000
                    setRequestProperty("Accept", "application/json")
                    val token = session.state.value.token
                    if (token.isNotEmpty()) setRequestProperty("Authorization", "Bearer $token")
                    if (body != null) {
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        // Writing the output stream sends the request, so every header has to be
                        // set above this line.
                        outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                    }
                }
            } catch (e: IOException) {
                throw networkFailure(e)
            }
            try {
                val status = conn.responseCode
                // On non-2xx responses the body is read from errorStream, which can be null; that
                // case falls back to an empty array.
                val stream = if (status in 200..299) conn.inputStream else conn.errorStream
                val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
                // This throws before the headers are collected. failure returns an ApiException,
                // not an IOException, so the catch below does not wrap it again, while finally
                // still disconnects.
                if (status !in 200..299) throw failure(status, bytes)
                // HttpURLConnection reports the status line under a null key, which is dropped
                // here before lowercasing.
                val headers = conn.headerFields.filterKeys { it != null }
                    .map { (k, v) -> k.lowercase() to v.joinToString(",") }.toMap()
                DownloadResult(bytes, headers)
            } catch (e: IOException) {
                throw networkFailure(e)
            } finally {
                // Runs on success, HTTP error and I/O error alike.
                conn.disconnect()
            }
        }

    /**
     * Shows the generic network toast and uses status 0, so callers can tell a connection problem
     * from a server reply.
     */
    private fun networkFailure(e: IOException): ApiException {
        AppEvents.toast("网络异常，请稍后重试")
        return ApiException(e.message ?: "network", 0)
    }

    /**
     * Takes the "message" field of a JSON object body. A non-JSON body, a non-object body or a
     * missing field all fall back to the generic text with the status number appended.
     */
    private fun failure(status: Int, bytes: ByteArray): ApiException {
        val message = runCatching {
            (parse(bytes) as JsonObject)["message"]!!.jsonPrimitive.content
        }.getOrNull() ?: "请求失败（$status）"
        AppEvents.toast(message)
        // A 401 clears the stored login before signalling, so anything that reacts to the
        // unauthorized event already sees an empty token.
        if (status == 401) {
            session.clearLogin()
            AppEvents.emitUnauthorized()
        }
        return ApiException(message, status)
    }
}
