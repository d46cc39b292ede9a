package com.pritarel.app.core

import com.pritarel.stub.StubServer
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ApiClient's failure paths: the server's message is toasted and thrown; a 401 ends the session. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val stub = StubServer()
    private val session = ServiceLocator.session
    private val api = ServiceLocator.api

    init {
        AppConfig.BASE_URL = "http://127.0.0.1:${stub.start()}"
    }

    @After
    fun stop() = stub.stop()

    private fun failure(block: suspend () -> Unit): Pair<ApiException, String> = runBlocking {
        val toast = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5_000) { AppEvents.toasts.first() } }
        val e = runCatching { block() }.exceptionOrNull() as ApiException
        e to toast.await()
    }

    @Test
    fun serverMessageIsToastedAndThrown() {
        val (e, toast) = failure {
            api.post("/api/auth/login", buildJsonObject { put("phone", "13800000001"); put("code", "x") })
        }
        assertTrue(e.status in 400..499)
        assertEquals(e.message, toast)
    }

    @Test
    fun unauthorizedClearsTheSessionAndTellsTheApp() = runBlocking {
        session.setLogin("stale", null, null, false)
        val signal = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5_000) { AppEvents.unauthorized.first() } }
        val (e, _) = failure { api.get("/api/common/me") }
        signal.await()
        assertEquals(401, e.status)
        assertEquals("", session.state.value.token)
    }

    @Test
    fun unreachableServerIsANetworkFailure() {
        AppConfig.BASE_URL = "http://127.0.0.1:1"
        val (e, toast) = failure { api.get("/api/common/me") }
        assertEquals(0, e.status)
        assertEquals("网络异常，请稍后重试", toast)
    }
}
