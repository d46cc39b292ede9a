// Placeholder until area E joins the build; deleted then.
package com.pritarel.app.ui.bills

import androidx.compose.runtime.Composable
import com.pritarel.app.ui.components.PlaceholderScreen

@Composable
fun BillsScreen() = PlaceholderScreen("bills", "暂未开放")
