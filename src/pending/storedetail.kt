// Placeholder until area F joins the build; deleted then.
package com.pritarel.app.ui.storedetail

import androidx.compose.runtime.Composable
import com.pritarel.app.ui.components.PlaceholderScreen

@Composable
fun StoreDetailScreen(entryUid: Long, storeBId: Long) = PlaceholderScreen("storedetail", "暂未开放")
