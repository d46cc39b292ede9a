/*
 * UI tests of the 合作管理 page as the owner, checked against the stub's cooperation, invite,
 * application and photographer records. Each test opens the page through open(), optionally on a
 * tab, then drives searches, applications, invites and ends of partnerships. A studio with any
 * cooperation record is never offered under 找合作. Ending a partnership deletes its record, so that
 * studio is offered again. Person-level state is read back through person(), which looks the
 * photographer record up by name.
 */
package com.pritarel.app.ui.cooperation

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.pritarel.app.AppTest
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.nav.Route
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** 合作管理: studios, makeup artists / photographers, and the store's own partners (as the owner). */
class CooperationTest : AppTest() {

    /**
     * Pushes the Cooperation route on the main thread; with a tab label it also clicks that tab,
     * otherwise the page stays on its first tab.
     */
    private fun open(tab: String? = null) {
        onMain { ServiceLocator.navigator.push(Route.Cooperation) }
        tab?.let { click(it) }
    }


    /**
     * Photographer records hold both makeup artists and photographers; first throws if no record
     * has that name.
     */
    private fun person(name: String) = stub.db.photographers.first { it.s("name") == name }

    @Test
    fun findsStudioByKeywordAppliesAndSeesTheRecord() {
        open()
        waitText("白桦影像")
        // Studios with any cooperation record (accepted, pending, rejected) are not offered.
        gone("光影摄影馆")
        waitText("搜索店名/地址/手机号").performTextInput("xyz")
        click("搜索")
        waitText("未找到相关摄影店")
        // The search field is found by the text it currently holds, then its contents are
        // replaced.
        waitText("xyz").performTextReplacement("滨江")
        click("申请合作")
        waitText("合作申请已提交")
        // The studio just applied to now has a pending record, so it drops out of the offered list
        // and the empty-result text returns.
        waitText("未找到相关摄影店")
        val c = stub.db.cooperations.first { it.s("storeBName") == "白桦影像" }
        assertEquals("pending", c.s("status"))
        click("申请记录")
        waitText("白桦影像")
        waitText("已拒绝")
    }

    @Test
    fun studiosAreOfferedOnlyOnceTheRecordsAreKnown() {
        // Sets the stub to hold the cooperation-records request, so the page has the studio list
        // but not the records.
        stub.hold = "/api/store-a/cooperations"
        open()
        // While the records are unknown, the studio that already has a record must never appear.
        staysAway("光影摄影馆")
        stub.release()
        waitText("白桦影像")
        gone("光影摄影馆")
    }

    @Test
    fun partnerStudioOpensAndEndsAfterConfirmation() {
        open("商家合作")
        waitText("已合作 · 记账")
        click("光影摄影馆")
        waitFor { top == Route.StoreDetail(6) }
        onMain { ServiceLocator.navigator.pop() }
        click("解除")
        waitText("确定解除与「光影摄影馆」的合作吗？")
        inDialog("取消")
        // Cancelling the dialog leaves the single accepted cooperation in place.
        assertEquals(1, stub.db.cooperations.count { it.s("status") == "accepted" })
        click("解除")
        inDialog("解除")
        waitText("暂无已合作店铺，去「找合作」申请吧")
        // Ending a partnership deletes the record rather than changing its status, which is why
        // the studio is offered again under 找合作 below.
        assertNull(stub.db.cooperations.firstOrNull { it.s("storeBName") == "光影摄影馆" })
        click("找合作")
        waitText("光影摄影馆")
    }

    @Test
    fun searchesMakeupArtistsOnTheServerAndInvitesOne() {
        open()
        click("化妆师")
        waitText("吴化妆")
        // A partner of this store is not in the catalogue, even when the keyword matches.
        waitText("搜索姓名 / 擅长风格").performTextInput("韩系")
        click("搜索")
        waitText("未找到相关化妆师")
        waitText("韩系").performTextReplacement("古风")
        click("搜索")
        click("邀请合作")
        waitText("已邀请，等待对方在逐梦者端确认")
        // Once invited, the artist leaves the catalogue.
        gone("吴化妆")
        val iv = stub.db.partnerInvites.last()
        // Checks the invite's target and status together as a pair.
        assertEquals(person("吴化妆").id to "pending", iv.l("photographerId") to iv.s("status"))
    }

    @Test
    fun managesIndividualPartners() {
        open("个人合作")
        click("化妆师 (2)")
        // Role: 苏化妆 is resident.
        click("设为兼职")
        waitText("已设为兼职")
        // The role change is confirmed in the stub's record, not only by the toast.
        waitFor { person("苏化妆").s("role") == "parttime" }
        // Add by phone: a pending invite that can be withdrawn.
        click("＋ 按手机号添加化妆师")
        waitText("请输入手机号").performTextInput("13700000088")
        inDialog("确定")
        waitText("邀请已发送，等待对方确认")
        waitText("13700000088")
        click("撤回")
        waitText("邀请已撤回")
        waitFor { stub.db.partnerInvites.last().s("status") == "cancelled" }
        // End a partnership after confirmation.
        click("解除")
        waitText("确定解除与「苏化妆」的合作吗？")
        inDialog("解除")
        // The partner count in the tab label drops from 2 to 1 after the partnership ends.
        waitText("化妆师 (1)")
        // An ended partnership resets the person's partnerStoreAId to 0.
        assertEquals(0L, person("苏化妆").l("partnerStoreAId"))
        // Approve the join application: 吴化妆 becomes a partner.
        click("通过")
        waitText("已通过")
        // Approving the join application brings the count back to 2.
        waitText("化妆师 (2)")
        assertEquals(1L, person("吴化妆").l("partnerStoreAId"))
        click("摄影师 (2)")
        waitText("林摄影")
    }

    @Test
    fun addByPhoneRefusesEmptyAndBadNumbersAndRejectsAnApplication() {
        open("个人合作")
        click("＋ 按手机号添加化妆师")
        inDialog("确定")
        // The empty-input hint shows as a toast beside the field's placeholder.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("请输入手机号").fetchSemanticsNodes().size == 2 }
        // Ten digits starting with 2 are refused with a format message rather than the empty hint.
        waitText("请输入手机号").performTextInput("2380000000")
        inDialog("确定")
        waitText("手机号格式不正确")
        // The invite count stays at 1, so neither refused input created an invite.
        assertEquals(1, stub.db.partnerInvites.size)
        inDialog("取消")
        click("拒绝")
        waitText("已拒绝")
        // Rejecting marks the only application rejected and does not link 吴化妆 to the store.
        assertEquals("rejected", stub.db.partnerApplications.single().s("status"))
        assertEquals(0L, person("吴化妆").l("partnerStoreAId"))
    }
}
