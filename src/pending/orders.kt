// Placeholder until area C joins the build; deleted then.
package com.pritarel.app.ui.orders

import androidx.compose.runtime.Composable
import com.pritarel.app.ui.components.PlaceholderScreen

@Composable
fun OrdersScreen() = PlaceholderScreen("orders", "暂未开放")
