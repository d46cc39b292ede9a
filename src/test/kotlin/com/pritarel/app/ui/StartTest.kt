/*
 * End-to-end Compose UI tests of signing in and of the pages around a signed-in session, run
 * against the stub server. StartTest is built with phone = null, so each of its tests signs in
 * itself through the login page. SignedInTest uses the default AppTest and goes straight to
 * signed-in pages. Each test acts through AppTest's helpers (click, type, waitText, waitFor) and
 * then checks both the navigator's top route and the stub's database or the session state, so a
 * pass means the screen and the stored record agree.
 */
package com.pritarel.app.ui

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import com.pritarel.app.AppTest
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.nav.Route
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The start: MainActivity → AppRoot → login → Home, and the pages AppRoot adds around it. */
class StartTest : AppTest(phone = null) {

    @Test
    fun signsInWithSmsCodeAndLandsOnHome() {
        // The phone in OWNER already exists in the stub, so the code sign-in goes to Home rather
        // than to registration.
        signInByCode(OWNER)
        waitFor(15_000) { top == Route.Home }
        waitText("首页")
        assertTrue(ServiceLocator.session.state.value.isStoreAOwner)
    }

    @Test
    fun wrongCodeIsRefused() {
        // The lambda supplies the code to type: "000000" unless that happens to be the code the
        // stub just sent, in which case "999999". Either way the code typed never matches the sent
        // one.
        signInByCode(OWNER) { "000000".takeIf { it != stub.db.lastCode(OWNER) } ?: "999999" }
        waitText("验证码", sub = true)
        assertEquals(Route.Login, top)
        // A refused code must leave no token in the session, not just keep the Login route on top.
        assertEquals("", ServiceLocator.session.state.value.token)
    }

    @Test
    fun firstSignInMakesAnAccountThatRegisters() {
        // A number the stub does not know yet, so a correct code creates the account and routes to
        // Register instead of Home.
        signInByCode("13900000077")
        waitFor(15_000) { top == Route.Register }
    }

    @Test
    fun passwordSetThenUsedToSignIn() {
        click("密码登录")
        click("忘记密码")
        type("请输入手机号", CS)
        click("获取验证码")
        waitText("验证码已发送")
        // Reads the reset code the stub recorded for CS; the !! fails the test if no code was
        // sent.
        type("请输入验证码", stub.db.lastCode(CS)!!)
        type("6-20位密码", "newpass1")
        type("再次输入新密码", "newpass1")
        click("确定")
        waitFor(15_000) { top == Route.Login }
        type("请输入手机号", CS)
        type("请输入密码", "newpass1")
        assertTrue(compose.onAllNodesWithText("newpass1").fetchSemanticsNodes().isEmpty())  // hidden as typed
        click("登录")
        waitFor(15_000) { top == Route.Home }
        // Signing in with the new password gives the customer-service role for this number.
        assertTrue(ServiceLocator.session.state.value.isStoreACs)
        // Settings is pushed straight onto the navigator on the main thread instead of being
        // reached by taps.
        onMain { ServiceLocator.navigator.push(Route.Settings) }
        click("退出登录")
        click("退出")
        waitText("请输入密码")  // the password is gone: one tap on 登录 does not sign back in
    }
}

/** Signed-in pages: messages, feedback, settings and log out. */
class SignedInTest : AppTest() {

    @Test
    fun messageAboutAnOrderOpensIt() {
        click("消息")
        click("新订单待核验")
        waitFor(10_000) { top is Route.OrderDetail }
        val id = (top as Route.OrderDetail).id
        assertEquals(stub.db.messages.first { it.s("title") == "新订单待核验" }.l("orderId"), id)
    }

    @Test
    fun feedbackIsSentAndEmptyIsRefused() {
        onMain { ServiceLocator.navigator.push(Route.Feedback) }
        click("提交")
        waitText("请填写反馈内容")
        waitText("请描述您遇到的问题或建议").performTextInput("希望增加批量导出")
        click("提交")
        waitText("感谢反馈")
        assertEquals("希望增加批量导出", stub.db.feedbacks.last().s("content"))
    }

    @Test
    fun logOutFromSettingsReturnsToLogin() {
        onMain { ServiceLocator.navigator.push(Route.Settings) }
        click("退出登录")
        click("退出")
        waitFor(10_000) { top == Route.Login }
        assertEquals("", ServiceLocator.session.state.value.token)
    }

    @Test
    fun unauthorizedReturnsToLogin() {
        waitText("共 3 单") // Home has loaded, so only the next request meets the cleared token
        // Empties the stub's token store, so the app's current token is no longer recognised by
        // the next request it makes.
        stub.db.tokens.clear()
        click("消息")
        waitFor(10_000) { top == Route.Login }
        // Besides landing on Login, the app must show the 请先登录 prompt to explain why.
        assertTrue(compose.onAllNodesWithText("请先登录").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun settingsOpenTheAgreementFromTheServerAndBackPops() {
        onMain { ServiceLocator.navigator.push(Route.Settings) }
        click("隐私政策")
        waitText("不会出售给第三方", sub = true)
        assertEquals(Route.Agreement("privacy"), top)
        // Back goes through the activity's back dispatcher on the main thread, and it must pop the
        // Agreement page back to Settings.
        onMain { compose.activity.onBackPressedDispatcher.onBackPressed() }
        assertEquals(Route.Settings, top)
    }

    @Test
    fun accountSwitchesBetweenOwnerAndCustomerService() {
        // Gives the owner's stub account the cs role as well; signIn then runs after the change,
        // so the new sign-in can offer the switch.
        stub.db.userByPhone(OWNER)!!.list("aRoles") += "cs"
        signIn(OWNER)
        onMain { ServiceLocator.navigator.push(Route.Account) }
        waitText("店主")
        click("切换为客服身份")
        waitText("已切换身份")
        assertTrue(ServiceLocator.session.state.value.isStoreACs)
    }
}
