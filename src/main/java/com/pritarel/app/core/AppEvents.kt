/*
 * Process-wide event bus that ApiClient uses to report toast text and unauthorized responses, with
 * every emission posted onto the main thread. tryEmit never suspends, and with drop-oldest buffers
 * it never fails. When nobody is collecting, an event is simply lost.
 */
package com.pritarel.app.core

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** 全局事件：提示文字与未授权（401）。都在主线程发出，收集它们的界面（提示、回登录页）也就只在主线程上动。 */
object AppEvents {
    /**
     * Holds up to 16 unread toasts; a 17th pushes out the oldest.
     */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val toasts: SharedFlow<String> = _toasts.asSharedFlow()

    private val _unauthorized = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val unauthorized: SharedFlow<Unit> = _unauthorized.asSharedFlow()

    /**
     * Blank messages are dropped, so an empty server message never produces an empty toast.
     */
    fun toast(msg: String) {
        if (msg.isNotBlank()) onMain { _toasts.tryEmit(msg) }
    }

    fun emitUnauthorized() {
        onMain { _unauthorized.tryEmit(Unit) }
    }

    /** ApiClient 在网络线程上报的失败，转到主线程再发。 */
    private fun onMain(emit: () -> Unit) {
        val main = Looper.getMainLooper()
        // Already on the main thread, the event is emitted at once; otherwise it is posted and
        // arrives on a later main-loop pass.
        if (Looper.myLooper() == main) emit() else Handler(main).post(emit)
    }
}
