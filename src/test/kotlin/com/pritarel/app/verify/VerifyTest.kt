/*
 * Drives the order-verification screens against the stub backend with two seeded orders, one
 * pending and one rejected. Each test opens the list or an order's sheet through the navigator,
 * acts through semantics clicks and fills, and then reads the order straight from the stub
 * database. approvedWith chains the 通过 click, the optional 仍要通过 confirmation and a wait for the
 * status change, so assertions run only after the request lands.
 */
package com.pritarel.app.verify

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.pritarel.app.AppTest
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.nav.Route
import com.pritarel.stub.Rec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** 核验提单: the list, the verify sheet, corrections, package and makeup choices, approve and reject. */
class VerifyTest : AppTest() {
    private val pending = 32L   // seed: 张小雨, douyin, both, makeup tomorrow 13:00
    private val rejected = 33L  // seed: 李晓彤, meituan, makeup only, aiMismatch

    /**
     * Returns the stub's live record, so writing to it changes what the server later answers, and
     * each read sees every route's updates.
     */
    private fun order(id: Long): Rec = stub.db.orders.first { it.id == id }

    private fun open(id: Long = 0L) {
        onMain { ServiceLocator.navigator.push(Route.AVerify(id)) }
        // An id of 0 opens the list, which has no 核验订单 title to wait for.
        if (id > 0) waitText("核验订单")
    }

    /**
     * Clicks through semantics: the sheet's scroll area merges into the sheet's node, so scrolling to a
     * node lower in the sheet leaves it under the footer, where a touch would miss it.
     */
    private fun tap(text: String, sub: Boolean = false) {
        val m = hasText(text, substring = sub) and hasClickAction()
        // Waits up to 15 s for the sheet to render a match; waitUntil throws on timeout.
        compose.waitUntil(15_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        // When several nodes match, the first in tree order is clicked.
        compose.onAllNodes(m)[0].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    private fun approve(confirm: Boolean) {
        tap("通过")
        // Pass confirm only when a 仍要通过 warning is expected; otherwise tap times out on the
        // missing button.
        if (confirm) tap("仍要通过")
    }

    private fun approvedWith(confirm: Boolean, id: Long) {
        approve(confirm)
        // The request is asynchronous, so the stub record is polled until it leaves
        // pending_verify.
        waitFor { order(id).s("status") != "pending_verify" }
    }

    @Test
    fun listHasBothTabsWithCountsSearchesAndOpensAnOrderById() {
        open()
        waitText("待核验(1)")
        waitText("顾客：张小雨 13600000001")
        tap("不通过(1)")
        waitText("顾客：李晓彤 13600000002")
        gone("顾客：张小雨 13600000001")
        waitText("搜索顾客姓名 / 手机号").performTextInput("0002")
        waitText("顾客：李晓彤 13600000002")
        fill("0002", "张")
        waitText("没有匹配的订单")
        // Orders, Home and the order detail open a pending_verify order by its id.
        onMain { ServiceLocator.navigator.pop() }
        open(pending)
        waitText("张小雨")
        waitText("13600000001")
    }

    @Test
    fun sheetShowsCustomerEvidenceWithPreviewAndTheMismatchWarning() {
        open()
        tap("不通过(1)")
        waitText("渠道：美团 · 【美团】新娘跟妆 · 团购价 ¥599")
        tap("顾客：李晓彤 13600000002")
        waitText("核验订单")
        waitText("李晓彤")
        // The seed's aiMismatch flag brings up this warning.
        waitText("AI 未能可靠识别顾客购买的套餐", sub = true)
        waitText("带店名的核验码")
        // The screenshots are the only clickable nodes without text inside a scroll area.
        val noText = SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and SemanticsMatcher.keyNotDefined(SemanticsProperties.EditableText)
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollAction()) and noText)[0].performSemanticsAction(SemanticsActions.OnClick)
        tap("关闭")
        gone("关闭")
    }

    @Test
    fun correctionsAreSavedAndNegotiatedTimeReadsBack() {
        open(pending)
        // Keeps the yyyy-MM-dd part of the seeded time for the checks after approval.
        val date = order(pending).s("makeupTime").take(10)
        waitText("13:00")
        fill("张小雨", "张小雨改")
        fill("13600000001", "13600000011")
        // Each 选填 fill takes the first field still showing that placeholder, so the three calls
        // land on WeChat, backup phone and remark in turn, as asserted below.
        fill("选填", "wx_zhang")
        fill("选填", "13900000012")
        fill("选填", "改约下午")
        fill("199.0", "188")
        tap("化妆师商议")
        gone("具体时间")
        approvedWith(confirm = true, id = pending)
        val o = order(pending)
        // A negotiated time is saved as the date with 00:00.
        assertEquals(listOf("张小雨改", "13600000011", "wx_zhang", "13900000012", "改约下午", "$date 00:00"),
            listOf("customerName", "customerPhone", "customerWechat", "customerBackupPhone", "remark", "makeupTime").map { o.s(it) })
        assertEquals(188.0, o.d("amount"), 0.0)
        // Sent back to verification (as 取消核验 does), it reopens with the date only.
        o.patch("status" to "pending_verify", "verifyStatus" to "")
        onMain { ServiceLocator.navigator.pop() }
        open(pending)
        waitText("张小雨改")
        waitText(date)
        // The 00:00 time reads back as negotiated, so there is no time field.
        assertTrue(compose.onAllNodesWithText("具体时间").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun setTimeIsPickedFromTheDateAndClockPickers() {
        open(pending)
        val date = LocalDate.parse(order(pending).s("makeupTime").take(10))
        // Moves to the 20th, or to the 21st when the seed is already on the 20th, so the date
        // always changes.
        val day = date.withDayOfMonth(if (date.dayOfMonth == 20) 21 else 20)
        // The date picker's day buttons carry the full US-English date, which is matched by
        // substring.
        click(date.toString()); click(day.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US)), sub = true); click("确定")
        // the clock dial can't be driven under Robolectric: the picker is confirmed at its preset
        click("13:00"); click("确定")
        approvedWith(confirm = true, id = pending)
        // The clock kept its 13:00 preset, so only the day moved.
        assertEquals("$day 13:00", order(pending).s("makeupTime"))
    }

    @Test
    fun packageIsKeptByDefaultOrReassignedWithFulfilmentAndStudio() {
        open(rejected)
        tap("保持原套餐")
        tap("【美团】清新写真单人")
        waitText("359.0")
        assertTrue(compose.onAllNodesWithText("履约方").fetchSemanticsNodes().isEmpty())
        tap("【美团】清新写真单人")
        tap("【抖音】妆造写真单人")
        // The 抖音 package brings in a fulfilment choice and a default studio.
        waitText("履约方")
        waitText("199.0")
        waitText("光影摄影馆", sub = true)
        tap("直派摄影师")
        gone("光影摄影馆清新写真套餐单人版")
        tap("承接摄影店")
        waitText("光影摄影馆", sub = true)
        approvedWith(confirm = true, id = rejected)
        val o = order(rejected)
        val self = stub.db.onlineBindings.first { it.s("name") == "【抖音】妆造写真单人" }
        // The order takes the binding's id, its store package and the chosen studio.
        assertEquals(listOf(self.id, self.l("storeAPackageId"), stub.db.storesB.first { it.s("name") == "光影摄影馆" }.id),
            listOf(o.l("onlinePackageId"), o.l("storeAPackageId"), o.l("storeBId")))
        // The seeded order was makeup only; the new package makes it both.
        assertEquals("both", o.s("serviceType"))
    }

    @Test
    fun makeupArtistIsAssignedAndApprovingWithoutOneAsksFirst() {
        open(pending)
        waitText("必选")
        tap("通过")
        waitText("尚未指派化妆师")
        tap("取消")
        gone("尚未指派化妆师")
        tap("不指派")
        tap("苏化妆 · 驻店 · 空闲")
        waitText("已选")
        // With an artist chosen no warning comes, so no confirmation is needed.
        approvedWith(confirm = false, id = pending)
        assertEquals(stub.db.photographers.first { it.s("name") == "苏化妆" }.id, order(pending).l("makeupArtistId"))
    }

    @Test
    fun approveRefusesBadPhonesAndSendsOnlyChangedFields() {
        open(pending)
        waitText("张小雨")
        order(pending)["customerWechat"] = "wx_server"   // changed elsewhere while the sheet is open
        // A seven-digit phone is refused on the sheet.
        fill("13600000001", "1360000")
        approve(confirm = true)
        waitText("请填写正确的顾客手机号")
        fill("1360000", "13600000001")
        // index 1 is the second 选填 field, the backup phone.
        fill("选填", "123", index = 1)
        approve(confirm = true)
        waitText("备用手机号格式不正确")
        assertEquals("pending_verify", order(pending).s("status"))
        fill("123", "13900000000")
        approvedWith(confirm = true, id = pending)
        waitText("已同意上卡", sub = true)
        waitText("待核验(0)")
        val o = order(pending)
        // WeChat keeps the server's value because the sheet sends only the fields the user
        // changed.
        assertEquals(listOf("pending_dispatch", "approved", "wx_server", "13900000000", "13600000001"),
            listOf("status", "verifyStatus", "customerWechat", "customerBackupPhone", "customerPhone").map { o.s(it) })
        // The package was not changed, so the seeded binding stays.
        assertEquals(stub.db.onlineBindings.first { it.s("name") == "【抖音】妆造写真单人" }.id, o.l("onlinePackageId"))
    }

    @Test
    fun rejectNeedsAReasonOfAtMost200AndMovesTheOrderToRejected() {
        open(pending)
        tap("不通过")
        waitText("核验不通过")
        // An empty reason is refused.
        tap("确定")
        waitText("请填写不通过的原因")
        // This is 201 characters, one over the limit.
        waitText("请填写原因（顾客会看到）").performTextInput("长".repeat(201))
        tap("确定")
        waitText("原因不能超过 200 个字")
        fill("长".repeat(201), "核验码截图不清晰")
        tap("确定")
        waitText("已退回顾客（不通过）")
        // The count is the seeded rejected order plus this one.
        waitText("不通过(2)")
        assertEquals("rejected", order(pending).s("verifyStatus"))
        assertEquals("核验码截图不清晰", order(pending).s("verifyRejectReason"))
    }
}
