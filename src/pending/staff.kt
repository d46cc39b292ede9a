// Placeholder until area A joins the build; deleted then.
package com.pritarel.app.ui.staff

import androidx.compose.runtime.Composable
import com.pritarel.app.ui.components.PlaceholderScreen

@Composable
fun StaffManageScreen() = PlaceholderScreen("staff", "暂未开放")
