// Placeholder until area A joins the build; deleted then.
package com.pritarel.app.ui.mine

import androidx.compose.runtime.Composable
import com.pritarel.app.ui.components.PlaceholderScreen

@Composable
fun MineScreen(onGoVerify: () -> Unit = {}, onGoOnlineConfig: () -> Unit = {}, onGoSelfPackages: () -> Unit = {}, onGoCooperation: () -> Unit, onGoBills: () -> Unit, onGoRefunds: () -> Unit, onGoFeedback: () -> Unit, onGoGuide: () -> Unit, onGoAccount: () -> Unit, onLoggedOut: () -> Unit) = PlaceholderScreen("mine", "暂未开放")
