package com.pritarel.app.core

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** 全局事件：提示文字与未授权（401）。 */
object AppEvents {
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val toasts: SharedFlow<String> = _toasts.asSharedFlow()

    private val _unauthorized = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val unauthorized: SharedFlow<Unit> = _unauthorized.asSharedFlow()

    fun toast(msg: String) {
        if (msg.isNotBlank()) _toasts.tryEmit(msg)
    }

    fun emitUnauthorized() {
        _unauthorized.tryEmit(Unit)
    }
}
