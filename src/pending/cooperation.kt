// Placeholder until area F joins the build; deleted then.
package com.pritarel.app.ui.cooperation

import androidx.compose.runtime.Composable
import com.pritarel.app.ui.components.PlaceholderScreen

@Composable
fun CooperationScreen(onGoStoreDetail: (Long) -> Unit) = PlaceholderScreen("cooperation", "暂未开放")
