/*
 * Unit tests of AppNavigator's stack: the root survives extra pops, a reopened page gets a new
 * uid, and switching to the tab already open keeps its entry's uid.
 */
package com.pritarel.app.ui.nav

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class AppNavigatorTest {
    /**
     * JUnit makes a new instance per test, so each test starts from a fresh navigator with Home as
     * root.
     */
    private val nav = AppNavigator(Route.Home)

    @Test
    fun rootStaysAndAReopenedPageGetsANewUid() {
        nav.push(Route.OrderDetail(1))
        val first = nav.stack.value.last().uid
        // Pops twice with only one page pushed; the second pop must leave the root in place.
        repeat(2) { nav.pop() }
        assertEquals(listOf(Route.Home), nav.stack.value.map { it.route })
        nav.push(Route.OrderDetail(1))
        assertNotEquals(first, nav.stack.value.last().uid)
    }

    @Test
    fun tappingTheOpenTabKeepsItsEntry() {
        nav.switchTab(Route.Mine)
        val uid = nav.stack.value.single().uid
        // Switching to the tab already open must keep the same entry, not create one with a new
        // uid.
        nav.switchTab(Route.Mine)
        assertEquals(uid, nav.stack.value.single().uid)
    }
}
