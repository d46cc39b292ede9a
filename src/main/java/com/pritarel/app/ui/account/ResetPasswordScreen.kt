/*
 * Resets the password with an SMS code in two steps: request a code, then submit the new password.
 * "Get code" checks the phone number and calls LoginViewModel.sendCodeThenCount, whose callback
 * drives the countdown shown on the button. "OK" validates the form, sets busy, calls
 * authApi.resetPassword, then pops or, when forced, replaces the root with Home. Every form field
 * is held in remember state on this screen, and both coroutines run in the main-dispatcher scope.
 */
package com.pritarel.app.ui.account

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PlainButton
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.SimpleFormRow
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.login.LoginViewModel
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.rpx
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonPrimitive

/** 设置 / 重置登录密码：手机验证码 + 新密码。force 时必须设置，不显示返回。 */
@Composable
fun ResetPasswordScreen(force: Boolean) {
    val navigator = ServiceLocator.navigator
    // The session is read once, not collected, so it only fills in the phone number when the
    // screen first opens.
    val user = ServiceLocator.session.state.value.user
    // Inside remember, so the user's edits survive recomposition and are not overwritten by the
    // session value.
    var phone by remember { mutableStateOf(user?.get("phone")?.jsonPrimitive?.content.orEmpty()) }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var password2 by remember { mutableStateOf("") }
    // Seconds left before a code can be requested again; 0 means the button reads "获取验证码" and
    // accepts taps.
    var countdown by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope { Dispatchers.Main }  // 请求回来后与倒计时都在主线程上继续
    // Returns whether the trimmed phone matches LoginViewModel.PHONE, and shows the toast itself
    // when it does not, so callers only need to stop.
    val phoneOk = { LoginViewModel.PHONE.matches(phone.trim()).also { if (!it) AppEvents.toast("请输入正确的手机号") } }
    PageScaffold(title = "设置登录密码", showBack = !force, onBack = { navigator.pop() }) {
        CardBox(Modifier.padding(24.rpx)) {
            SimpleFormRow("手机号", true) {
                SimpleTextField(phone, "请输入手机号", { phone = it }, Modifier.weight(1f), keyboardType = KeyboardType.Phone, maxLength = 11)
            }
            SimpleFormRow("验证码", true) {
                SimpleTextField(code, "请输入验证码", { code = it }, Modifier.weight(1f), keyboardType = KeyboardType.Number, maxLength = 6)
                PlainButton(if (countdown > 0) "${countdown}s" else "获取验证码") {
                    // Taps during the countdown, or with a bad number, do nothing.
                    if (countdown > 0 || !phoneOk()) return@PlainButton
                    scope.launch {
                        try {
                            // Each tick from sendCodeThenCount writes the countdown, which
                            // recomposes the button label to, for example, "59s".
                            LoginViewModel.sendCodeThenCount(phone.trim()) { countdown = it }
                        } catch (_: Exception) {
                        }
                    }
                }
            }
            SimpleFormRow("新密码", true) {
                SimpleTextField(password, "6-20位密码", { password = it }, Modifier.weight(1f), keyboardType = KeyboardType.Password, maxLength = 20)
            }
            SimpleFormRow("确认密码", true) {
                SimpleTextField(password2, "再次输入新密码", { password2 = it }, Modifier.weight(1f), keyboardType = KeyboardType.Password, maxLength = 20)
            }
        }
        PrimaryButton("确定", Modifier.fillMaxWidth().padding(horizontal = 24.rpx), enabled = !busy) {
            // The checks run in order and the first failure returns, so only one toast shows at a
            // time.
            when {
                !phoneOk() -> return@PrimaryButton
                code.isBlank() -> return@PrimaryButton AppEvents.toast("请输入验证码")
                // Only the lower bound is checked here; maxLength = 20 on the fields caps the
                // length at 20.
                password.length < 6 -> return@PrimaryButton AppEvents.toast("密码至少6位")
                password != password2 -> return@PrimaryButton AppEvents.toast("两次输入的密码不一致")
            }
            // Disables the button until the request finishes, so a double tap cannot send two
            // resets.
            busy = true
            scope.launch {
                try {
                    ServiceLocator.authApi.resetPassword(phone.trim(), code.trim(), password)
                    AppEvents.toast("密码已设置")
                    // A forced reset replaces the whole stack with Home, since this screen then
                    // has no back button; otherwise it returns to the previous screen.
                    if (force) navigator.replaceRoot(Route.Home) else navigator.pop()
                } catch (_: Exception) {
                } finally {
                    // Runs on success and on failure, so the button is re-enabled either way.
                    busy = false
                }
            }
        }
    }
}
