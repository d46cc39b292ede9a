// Placeholder until area B joins the build; deleted then.
package com.pritarel.app.ui.neworders

import androidx.compose.runtime.Composable
import com.pritarel.app.ui.components.PlaceholderScreen

@Composable
fun ANewOrdersScreen(entryUid: Long) = PlaceholderScreen("neworders", "暂未开放")
