package com.pritarel.app.ui.nav

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AppNavigatorTest {
    private val nav = AppNavigator(Route.Home)
    private val routes get() = nav.stack.value.map { it.route }

    @Test
    fun pushPopAndReplaceKeepTheRoot() {
        nav.push(Route.Bills)
        nav.push(Route.OrderDetail(7))
        assertTrue(nav.canGoBack)
        nav.replace(Route.AVerify(7))
        assertEquals(listOf(Route.Home, Route.Bills, Route.AVerify(7)), routes)
        repeat(3) { nav.pop() }
        assertEquals(listOf(Route.Home), routes)
        assertFalse(nav.canGoBack)
    }

    @Test
    fun eachEntryGetsItsOwnUid() {
        nav.push(Route.OrderDetail(1))
        nav.pop()
        nav.push(Route.OrderDetail(1))
        val uids = nav.stack.value.map { it.uid }
        assertEquals(uids.distinct(), uids)
        val before = nav.stack.value.last().uid
        nav.replace(Route.OrderDetail(1))
        assertNotEquals(before, nav.stack.value.last().uid)
    }

    @Test
    fun tabsAndReplaceRootClearTheStack() {
        nav.push(Route.Settings)
        nav.switchTab(Route.Mine)
        assertEquals(listOf(Route.Mine), routes)
        val uid = nav.stack.value.single().uid
        nav.switchTab(Route.Mine)
        assertEquals(uid, nav.stack.value.single().uid)
        nav.push(Route.Feedback)
        nav.replaceRoot(Route.Login)
        assertEquals(listOf(Route.Login), routes)
    }
}
