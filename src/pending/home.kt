// Placeholder until area A joins the build; deleted then.
package com.pritarel.app.ui.home

import androidx.compose.runtime.Composable
import com.pritarel.app.ui.components.PlaceholderScreen

@Composable
fun HomeScreen() = PlaceholderScreen("home", "暂未开放")
