/*
 * UI tests of Mine, the owner's store profile page. The stub is stopped and restarted on the same
 * port to exercise the failure view, its retry and logging out while offline. Editing checks the
 * validation messages, the location picker and image uploads, and that a new licence puts the
 * store back under review. A table of entry labels and route checks walks every feature entry in
 * turn. The voice switch and a locked entry are checked against VoiceWatch and the navigator.
 */
package com.pritarel.app.ui.mine

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pritarel.app.AppTest
import com.pritarel.app.core.AppConfig
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.voice.VoiceWatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Mine: the store profile, its editing, the feature entries, the voice switch and logging out. */
class MineTest : AppTest() {
    /**
     * A getter, so each use reads the first store from the stub afresh after patches.
     */
    private val store get() = stub.db.storesA[0]

    @Test
    fun profileLoadsAfterTheFailureViewRetries() {
        waitText("共 3 单")
        // Stopping the stub makes the profile request fail, so Mine shows its failure view.
        stub.stop()
        click("我的")
        waitText("店铺资料加载失败")
        // Restarts the stub on the app's configured port, the number after the last colon of
        // BASE_URL, so the retry reaches it.
        stub.start(AppConfig.BASE_URL.substringAfterLast(":").toInt())
        click("重新加载")
        waitText("Pritarel 妆造·万象城店")
        waitText("杭州市上城区万象城 3 楼")
    }

    @Test
    fun editSavesTheProfileAndANewLicenceReturnsToReview() {
        // A rejected licence with a reason makes the edit page show the rejection banner.
        store.patch("licenseStatus" to "rejected", "licenseRejectReason" to "执照已过期", "avatar" to "")
        click("我的")
        click("编辑")
        waitText("营业执照被驳回：执照已过期")
        fill("Pritarel 妆造·万象城店", "Pritarel 妆造·湖滨店")
        // Shortening the phone to 7 digits makes the save below fail validation.
        fill("13800000001", "1380000")
        click("保存")
        waitText("请输入正确的联系电话")
        fill("1380000", "13900001111")
        click("重新地图选点（已选：万象城）")
        waitFor { top is Route.LocationPicker }
        fill("万象城", "湖滨银泰")
        fill("杭州市上城区万象城 3 楼", "杭州市上城区湖滨路 1 号")
        click("确认位置")
        waitText("重新地图选点（已选：湖滨银泰）")
        pickImage("头像")
        pickImage("营业执照（选填）")
        click("保存")
        waitText("保存成功")
        // The profile value is compared with the quotes included because its string form carries
        // them.
        waitFor { ServiceLocator.session.state.value.profile?.get("licenseStatus").toString() == "\"pending\"" }
        assertEquals("Pritarel 妆造·湖滨店", store.s("name"))
        assertEquals("13900001111" to "湖滨银泰", store.s("contactPhone") to store.s("locationName"))
        // Both pictures were uploaded, so the record holds stub image paths.
        assertTrue(store.s("businessLicense").startsWith("/api/img/") && store.s("avatar").startsWith("/api/img/"))
        // the 40×30 picture was cropped 1:1, saved, and Mine shows it from the stub
        assertEquals(30 to 30, loadedImage(store.s("avatar")).run { width to height })
        click("首页")
        // Saving a new licence put the store back under review, and Home shows that.
        waitText("店铺审核中")
    }

    @Test
    fun entriesOpenTheirPagesTheVoiceSwitchesAndLogOutWorksFromFailureViewAndPage() {
        waitText("共 3 单")
        // The port is read before stopping, so the same one can be reused for the restart.
        val port = AppConfig.BASE_URL.substringAfterLast(":").toInt()
        // Logging out must work from the failure view with the server down and still clear the
        // token.
        stub.stop()
        click("我的")
        click("退出登录")
        click("退出")
        waitFor { top == Route.Login && ServiceLocator.session.state.value.token.isEmpty() }
        stub.start(port)
        // Signs back in after the restart so the entries can be visited.
        signIn(OWNER)
        click("我的")
        // Each label is paired with a check of the route it must open; every page is popped so
        // Mine is on top for the next label.
        listOf<Pair<String, (Route) -> Boolean>>(
            "核验提单" to { it is Route.AVerify }, "线上自助下单" to { it == Route.AOnlineConfig },
            "自营套餐" to { it == Route.ASelfPackages }, "合作管理" to { it == Route.Cooperation },
            "账单管理" to { it == Route.Bills }, "退款审核" to { it == Route.Refunds },
            "意见反馈" to { it == Route.Feedback }, "使用指南" to { it is Route.Guide }, "账号与安全" to { it == Route.Account },
        ).forEach { (label, opened) ->
            click(label)
            waitFor { opened(top) }
            onMain { ServiceLocator.navigator.pop() }
        }
        // onNode needs exactly one toggleable node on Mine: the voice switch, scrolled into view
        // before the click.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        assertTrue(VoiceWatch.isEnabled(VoiceWatch.Mode.STORE_A))
        click("退出登录")
        click("退出")
        waitFor { top == Route.Login && ServiceLocator.session.state.value.token.isEmpty() }
    }

    @Test
    fun aLockedRefundEntryDoesNotOpen() {
        // With cdEnabled false the refund entry shows as 暂未开放, and tapping it must leave Mine on
        // top.
        store.patch("cdEnabled" to false)
        click("我的")
        waitText("暂未开放")
        click("退款审核")
        assertEquals(Route.Mine, top)
    }
}
