// Placeholder until area B joins the build; deleted then.
package com.pritarel.app.ui.neworder

import androidx.compose.runtime.Composable
import com.pritarel.app.ui.components.PlaceholderScreen

@Composable
fun NewOrderScreen(entryUid: Long, onGoDetail: (Long) -> Unit, onGoCooperation: () -> Unit) = PlaceholderScreen("neworder", "暂未开放")
