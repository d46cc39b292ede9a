package com.pritarel.app.core

import android.os.Looper
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** ApiClient's failure path when no server answers: a network failure, toasted and thrown. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {

    @Test
    fun unreachableServerIsANetworkFailure() = runBlocking {
        AppConfig.BASE_URL = "http://127.0.0.1:1"
        val toast = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5_000) { AppEvents.toasts.first() } }
        val e = runCatching { ServiceLocator.api.get("/api/common/me") }.exceptionOrNull() as ApiException
        assertEquals(0, e.status)
        shadowOf(Looper.getMainLooper()).idle()  // the toast is sent on the main thread
        assertEquals("网络异常，请稍后重试", toast.await())
    }
}
