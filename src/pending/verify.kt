// Placeholder until area E joins the build; deleted then.
package com.pritarel.app.ui.verify

import androidx.compose.runtime.Composable
import com.pritarel.app.ui.components.PlaceholderScreen

@Composable
fun AVerifyScreen(entryUid: Long, openId: Long) = PlaceholderScreen("verify", "暂未开放")
