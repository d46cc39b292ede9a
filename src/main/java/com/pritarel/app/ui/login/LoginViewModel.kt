/*
 * Holds the login form state and runs the two network actions behind it. sendCode checks the
 * phone, sends an SMS and drives the countdown. submit checks the input, logs in by code or
 * password and stores the session, then calls me() and replaces the navigation root according to
 * the resulting role. The screen changes fields only through update.
 */
package com.pritarel.app.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.AppJson
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.UserDto
import com.pritarel.app.data.model.frozenBool
import com.pritarel.app.data.model.profileObject
import com.pritarel.app.ui.nav.Route
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** 登录：手机号 + 验证码（首次登录即注册账号），或手机号 + 密码。 */
class LoginViewModel : ViewModel() {
    private val authApi = ServiceLocator.authApi
    private val commonApi = ServiceLocator.commonApi
    private val session = ServiceLocator.session

    data class UiState(
        /** "code" 验证码登录 / "password" 密码登录 */
        val mode: String = "code",
        val phone: String = "",
        val code: String = "",
        val password: String = "",
        val countdown: Int = 0,
        val submitting: Boolean = false,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * The transform is applied through MutableStateFlow.update, which retries on a concurrent
     * change, so no edit is lost.
     */
    fun update(transform: UiState.() -> UiState) = _state.update { it.transform() }

    private fun phoneOk(): Boolean {
        // The phone is trimmed before matching, and the same trimmed value is the one sent to the
        // server.
        if (!PHONE.matches(_state.value.phone.trim())) {
            AppEvents.toast("请输入正确的手机号")
            return false
        }
        return true
    }

    fun sendCode() {
        // A running countdown blocks a resend, and an invalid phone only shows a toast.
        if (_state.value.countdown > 0 || !phoneOk()) return
        viewModelScope.launch {
            try {
                // The countdown starts only after sendCode returns. If the send throws, countdown
                // stays at 0 and the button can be pressed again.
                sendCodeThenCount(_state.value.phone.trim()) { s -> _state.update { it.copy(countdown = s) } }
            } catch (_: Exception) {
            }
        }
    }

    fun submit() {
        // The coroutine uses this snapshot's mode, phone, code and password even if fields change
        // after the tap.
        val s = _state.value
        if (s.submitting || !phoneOk()) return
        // The code is checked with isBlank, but the password only with isEmpty. A whitespace-only
        // password passes and is sent as typed.
        if (s.mode == "code" && s.code.isBlank()) return AppEvents.toast("请输入验证码")
        if (s.mode == "password" && s.password.isEmpty()) return AppEvents.toast("请输入密码")
        // submitting is set synchronously before the launch, so a second call returns at the guard
        // above.
        _state.update { it.copy(submitting = true) }
        viewModelScope.launch {
            try {
                val r = if (s.mode == "code") authApi.login(s.phone.trim(), s.code.trim())
                else authApi.loginPassword(s.phone.trim(), s.password)
                // The session is first filled from the login response, so that me() below runs as
                // the new user.
                session.setLogin(r.token, userObject(r.user), r.profileObject, r.frozenBool)
                // me() 决定去向：有 A 端身份进首页，否则去注册
                val me = commonApi.me()
                // me() then updates the same session, and its role decides the destination below.
                session.applyMe(userObject(me.user), me.profileObject, me.frozenBool)
                // Role "A" goes to Home and any other role, including none, goes to Register.
                // replaceRoot means back cannot return to login.
                val next = if (session.state.value.role == "A") Route.Home else Route.Register
                ServiceLocator.navigator.replaceRoot(next)
                // 登录成功后清掉验证码和密码：退出登录回到这里时不能一点即登
                _state.update { it.copy(code = "", password = "") }
            } catch (_: Exception) {
            } finally {
                // This runs after success, failure or cancellation, so the button is always
                // released.
                _state.update { it.copy(submitting = false) }
            }
        }
    }

    /**
     * The DTO is re-encoded with the app's Json instance; the as? cast yields null if the result
     * is not a JSON object.
     */
    private fun userObject(u: UserDto): JsonObject? =
        AppJson.instance.encodeToJsonElement(UserDto.serializer(), u) as? JsonObject

    companion object {
        /**
         * The pattern is "1" followed by exactly ten digits, eleven characters in all.
         */
        val PHONE = Regex("^1\\d{10}$")

        /** 发送短信验证码；发出后经 tick 从 60 秒倒数到 0。 */
        suspend fun sendCodeThenCount(phone: String, tick: (Int) -> Unit) {
            ServiceLocator.authApi.sendCode(phone)
            AppEvents.toast("验证码已发送")
            // Counts from 60 down to 0 in 61 ticks, with a delay after every tick but the last.
            // That takes about 60 seconds, and the final tick(0) clears the countdown.
            for (s in 60 downTo 0) {
                tick(s)
                if (s > 0) delay(1000)
            }
        }
    }
}
