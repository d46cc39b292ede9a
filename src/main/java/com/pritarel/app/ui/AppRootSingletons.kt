package com.pritarel.app.ui

import androidx.compose.runtime.Composable

import com.pritarel.app.ui.components.StoreATabBar
import com.pritarel.app.ui.nav.Route

/**
 * Singleton composable lambda for [AppRoot]: the tab bar with Messages selected.
 */
val messagesTabBar: @Composable () -> Unit = {
    StoreATabBar(Route.Messages)
}
