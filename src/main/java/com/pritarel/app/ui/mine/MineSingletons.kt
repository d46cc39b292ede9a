/*
 * Holds fixed composable slots for the Mine screen: a tab bar with Mine selected and a blank slot,
 * both read through getters.
 */
package com.pritarel.app.ui.mine

import androidx.compose.runtime.Composable
import com.pritarel.app.ui.components.StoreATabBar
import com.pritarel.app.ui.nav.Route

public object MineSingletons {

    // Bottom tab bar with the "Mine" tab selected
    private var tabBarContent: @Composable () -> Unit = {
        StoreATabBar(Route.Mine)
    }

    /**
     * Draws nothing, so it can fill a composable slot that should stay blank.
     */
    private var emptyContent: @Composable () -> Unit = {
    }

    internal fun getTabBarContent(): @Composable () -> Unit {
        return tabBarContent
    }

    internal fun getEmptyContent(): @Composable () -> Unit {
        return emptyContent
    }
}
