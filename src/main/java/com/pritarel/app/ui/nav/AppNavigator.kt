/*
 * Keeps the page stack as an immutable list inside a StateFlow, and every change assigns a new
 * list so collectors see a new value. Each created entry takes a fresh uid from an atomic counter,
 * even when the same route comes back.
 */
package com.pritarel.app.ui.nav

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.concurrent.atomic.AtomicLong

/** 页面栈：每一项带唯一 uid，供页面给各自的 ViewModel 取 key。 */
class AppNavigator(root: Route) {
    data class Entry(val route: Route, val uid: Long)

    private val nextUid = AtomicLong(1)
    private val _stack = MutableStateFlow(listOf(entry(root)))
    val stack: StateFlow<List<Entry>> = _stack.asStateFlow()

    val canGoBack: Boolean get() = _stack.value.size > 1

    private fun entry(route: Route) = Entry(route, nextUid.getAndIncrement())

    fun push(route: Route) {
        _stack.value = _stack.value + entry(route)
    }

    /** 根页不出栈。 */
    fun pop() {
        if (canGoBack) _stack.value = _stack.value.dropLast(1)
    }

    fun replace(route: Route) {
        // On a one-entry stack this swaps the root, so the size stays 1.
        _stack.value = _stack.value.dropLast(1) + entry(route)
    }

    fun replaceRoot(route: Route) {
        _stack.value = listOf(entry(route))
    }

    /** 切换底部标签：栈只留该标签页；已在该标签页时不动。 */
    fun switchTab(route: Route) {
        val s = _stack.value
        // Staying on the tab keeps its entry and uid.
        if (s.size == 1 && s[0].route == route) return
        _stack.value = listOf(entry(route))
    }
}
