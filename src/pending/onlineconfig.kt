// Placeholder until area F joins the build; deleted then.
package com.pritarel.app.ui.onlineconfig

import androidx.compose.runtime.Composable
import com.pritarel.app.ui.components.PlaceholderScreen

@Composable
fun AOnlineConfigScreen() = PlaceholderScreen("onlineconfig", "暂未开放")
