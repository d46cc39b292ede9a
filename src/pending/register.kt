// Placeholder until area A joins the build; deleted then.
package com.pritarel.app.ui.register

import androidx.compose.runtime.Composable
import com.pritarel.app.ui.components.PlaceholderScreen

@Composable
fun RegisterScreen(onOwnerDone: () -> Unit, onBackToLogin: () -> Unit) = PlaceholderScreen("register", "暂未开放")
