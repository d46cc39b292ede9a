// Placeholder until area C joins the build; deleted then.
package com.pritarel.app.ui.orderdetail

import androidx.compose.runtime.Composable
import com.pritarel.app.ui.components.PlaceholderScreen

@Composable
fun OrderDetailScreen(entryUid: Long, orderId: Long) = PlaceholderScreen("orderdetail", "暂未开放")
