/*
 * Renders the login form from LoginViewModel's state and forwards every edit and tap to it. A mode
 * switch chooses between phone plus SMS code and phone plus password. The visible fields, the code
 * button's countdown label and the forgot-password link all follow that mode. Code sending,
 * validation and submitting all happen in the view model.
 */
package com.pritarel.app.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.OutlineButton
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PlainButton
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.SimpleFormRow
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily

/** 登录页：验证码登录 / 密码登录。 */
@Composable
fun LoginScreen(brandName: String) {
    // viewModel() ties the instance to the current owner, so typed values and the countdown
    // survive recomposition.
    val vm: LoginViewModel = viewModel()
    val s by vm.state.collectAsState()
    // The login page has no back arrow.
    PageScaffold(title = "登录", showBack = false) {
        Text(
            brandName, fontFamily = serifFamily, fontWeight = FontWeight.Bold, fontSize = 48.rpxText,
            color = Pal.ink, modifier = Modifier.padding(start = 40.rpx, top = 60.rpx),
        )
        Text("拍摄服务工作台", color = Pal.ink45, fontSize = 26.rpxText, modifier = Modifier.padding(start = 40.rpx, top = 12.rpx))
        Spacer(Modifier.height(40.rpx))
        Row(Modifier.padding(horizontal = 24.rpx), horizontalArrangement = Arrangement.spacedBy(16.rpx)) {
            // The selected mode is drawn as a filled button whose tap does nothing, and the other
            // is an outline button that switches mode. Switching keeps the phone, code and
            // password already typed.
            listOf("code" to "验证码登录", "password" to "密码登录").forEach { (key, label) ->
                if (s.mode == key) PrimaryButton(label, Modifier.weight(1f)) {}
                else OutlineButton(label, Modifier.weight(1f)) { vm.update { copy(mode = key) } }
            }
        }
        CardBox(Modifier.padding(24.rpx)) {
            SimpleFormRow("手机号", true) {
                // maxLength 11 matches the eleven digits that the view model's PHONE pattern
                // requires.
                SimpleTextField(s.phone, "请输入手机号", { v -> vm.update { copy(phone = v) } }, Modifier.weight(1f),
                    keyboardType = KeyboardType.Phone, maxLength = 11)
            }
            if (s.mode == "code") {
                SimpleFormRow("验证码", true) {
                    SimpleTextField(s.code, "请输入验证码", { v -> vm.update { copy(code = v) } }, Modifier.weight(1f),
                        keyboardType = KeyboardType.Number, maxLength = 6)
                    // While countdown is positive the label shows the seconds left. Taps still
                    // reach sendCode, which ignores them until the countdown reaches 0.
                    PlainButton(if (s.countdown > 0) "${s.countdown}s" else "获取验证码") { vm.sendCode() }
                }
            } else {
                SimpleFormRow("密码", true) {
                    // The password field has no maxLength, and its text is sent untrimmed by
                    // submit.
                    SimpleTextField(s.password, "请输入密码", { v -> vm.update { copy(password = v) } }, Modifier.weight(1f),
                        keyboardType = KeyboardType.Password)
                }
            }
        }
        // While a login runs, the button is disabled and relabelled, which also blocks repeat
        // taps.
        PrimaryButton(if (s.submitting) "登录中..." else "登录", Modifier.fillMaxWidth().padding(horizontal = 24.rpx), enabled = !s.submitting) {
            vm.submit()
        }
        if (s.mode == "password") {
            // Pushes the reset-password route on top of the login page, so going back returns
            // here.
            PlainButton("忘记密码", Modifier.padding(24.rpx)) { ServiceLocator.navigator.push(Route.ResetPassword(false)) }
        }
        // This note shows in both modes.
        Text("首次验证码登录将自动注册账号", color = Pal.ink45, fontSize = 22.rpxText, modifier = Modifier.padding(horizontal = 40.rpx))
    }
}
