/*
 * Draws the settings page as a list of rows that each push a route on the shared navigator, plus a
 * voice-alert switch and a logout button. The staff row appears only for a session whose
 * isStoreAOwner is true. The switch writes its flag through VoiceWatch and plays a sample when
 * turned on. Logout goes through a confirmation dialog: the button only opens the dialog, and
 * confirming it clears the stored login before onLoggedOut runs.
 */
package com.pritarel.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.ModalConfirm
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.voice.VoiceWatch

/** 设置中心：账号、指南、反馈、协议、员工管理（店主）、语音播报与退出登录。 */
@Composable
fun SettingsCenterScreen(role: String, onLoggedOut: () -> Unit, onBack: () -> Unit) {
    val navigator = ServiceLocator.navigator
    // The session is collected as state, so the staff row appears or disappears whenever the
    // session flow emits a new owner flag.
    val session by ServiceLocator.session.state.collectAsState()
    // The saved flag is read only on first composition. After that, the switch handler keeps this
    // state and the preference in step.
    var voiceOn by remember { mutableStateOf(VoiceWatch.isEnabled(VoiceWatch.Mode.STORE_A)) }
    // Both the confirm and the dismiss handlers reset this to false, so the dialog never stays
    // open after either choice.
    var confirmLogout by remember { mutableStateOf(false) }

    if (confirmLogout) {
        // Confirm closes the dialog, then clears the login, then calls onLoggedOut. The caller
        // therefore already sees an empty session.
        ModalConfirm(
            title = "退出登录",
            message = "确定退出当前账号吗？",
            confirmText = "退出",
            onConfirm = {
                confirmLogout = false
                ServiceLocator.session.clearLogin()
                onLoggedOut()
            },
            onDismiss = { confirmLogout = false },
        )
    }
    PageScaffold(title = "设置", showBack = true, onBack = onBack) {
        CardBox(Modifier.padding(24.rpx)) {
            SettingRow("账号与安全") { navigator.push(Route.Account) }
            if (session.isStoreAOwner) SettingRow("员工管理") { navigator.push(Route.StaffManage) }
            // The role given to this screen is passed through unchanged, so the guide route
            // carries the same role.
            SettingRow("使用指南") { navigator.push(Route.Guide(role)) }
            SettingRow("意见反馈") { navigator.push(Route.Feedback) }
            // Both agreement rows use the same route, told apart only by the "user" or "privacy"
            // key.
            SettingRow("用户协议") { navigator.push(Route.Agreement("user")) }
            SettingRow("隐私政策") { navigator.push(Route.Agreement("privacy")) }
            Row(Modifier.fillMaxWidth().padding(vertical = 20.rpx), verticalAlignment = Alignment.CenterVertically) {
                Text("新订单语音播报", color = Pal.ink, fontSize = 28.rpxText, modifier = Modifier.weight(1f))
                // The preference is written before anything else. A sample plays only when
                // switching on, and the local state updates last so the switch redraws.
                Switch(checked = voiceOn, onCheckedChange = { on ->
                    VoiceWatch.setEnabled(on, VoiceWatch.Mode.STORE_A)
                    if (on) VoiceWatch.preview(VoiceWatch.Mode.STORE_A)
                    voiceOn = on
                })
            }
        }
        // This only raises the confirmation. The actual logout runs in the dialog's onConfirm.
        PrimaryButton("退出登录", Modifier.fillMaxWidth().padding(horizontal = 24.rpx)) { confirmLogout = true }
    }
}

@Composable
private fun SettingRow(label: String, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area is part of the tap target.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 24.rpx),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) takes the free width, pushing the chevron to the right edge.
        Text(label, color = Pal.ink, fontSize = 28.rpxText, modifier = Modifier.weight(1f))
        Text("›", color = Pal.ink45, fontSize = 32.rpxText)
    }
}
