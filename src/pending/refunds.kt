// Placeholder until area C joins the build; deleted then.
package com.pritarel.app.ui.refunds

import androidx.compose.runtime.Composable
import com.pritarel.app.ui.components.PlaceholderScreen

@Composable
fun RefundScreen() = PlaceholderScreen("refunds", "暂未开放")
