/*
 * Shows the signed-in phone number and current store role, read from the session's state flow.
 * Because the state is collected, the card and the switch button update after switchAIdentity
 * changes the session. The screen also links to the password screen.
 */
package com.pritarel.app.ui.account

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.InfoRow
import com.pritarel.app.ui.components.OutlineButton
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.rpx
import kotlinx.serialization.json.jsonPrimitive

/** 账号与安全：当前手机号与身份，可切换身份（同时持有店主与客服身份时），设置登录密码。 */
@Composable
fun AccountScreen() {
    val session = ServiceLocator.session
    val s by session.state.collectAsState()
    // The phone number is empty when there is no user or the user object has no phone.
    val phone = s.user?.get("phone")?.jsonPrimitive?.content.orEmpty()
    PageScaffold(title = "账号与安全", showBack = true, onBack = { ServiceLocator.navigator.pop() }) {
        CardBox(Modifier.padding(24.rpx)) {
            InfoRow("手机号", phone)
            // The owner check comes first, so a user holding both roles shows "店主" until they
            // switch.
            InfoRow("当前身份", if (s.isStoreAOwner) "店主" else if (s.isStoreACs) "客服" else "未加入店铺")
        }
        // The switch button appears only when the user holds more than one A-store role.
        if (s.aRoles.size > 1) {
            // The label offers the role the user is not in now: an owner sees "switch to CS",
            // anyone else sees "switch to owner".
            OutlineButton("切换为${if (s.isStoreAOwner) "客服" else "店主"}身份", Modifier.fillMaxWidth().padding(horizontal = 24.rpx, vertical = 8.rpx)) {
                // The toast appears only when switchAIdentity reports a switch.
                if (session.switchAIdentity()) AppEvents.toast("已切换身份")
            }
        }
        OutlineButton("设置登录密码", Modifier.fillMaxWidth().padding(horizontal = 24.rpx, vertical = 8.rpx)) {
            // false opens the password screen in non-forced mode, so it keeps its back button and
            // returns here with pop.
            ServiceLocator.navigator.push(Route.ResetPassword(false))
        }
    }
}
