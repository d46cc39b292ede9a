// Placeholder until area D joins the build; deleted then.
package com.pritarel.app.ui.selfpackages

import androidx.compose.runtime.Composable
import com.pritarel.app.ui.components.PlaceholderScreen

@Composable
fun ASelfPackagesScreen() = PlaceholderScreen("selfpackages", "暂未开放")
