/*
 * Opens orders from the orders tab through OrdersAppTest.openOrder and runs each action on the
 * detail page. After each action the test checks both the page text and the order's fields in
 * stub.db, which it reads through order(id). Dialog inputs go through input, which finds the text
 * field by its current text when several fields are on screen.
 */
package com.pritarel.app.orders

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextReplacement
import com.pritarel.app.ui.nav.Route
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The order detail page, opened from the orders tab, and each of its actions. */
class OrderDetailTest : OrdersAppTest() {

    /**
     * With current null the node must be the only text field; otherwise it is the field now
     * showing current, whether a value or a placeholder.
     */
    private fun input(text: String, current: String? = null) =
        compose.onNode(if (current == null) hasSetTextAction() else hasSetTextAction() and hasText(current))
            .performTextReplacement(text)

    @Test
    fun detailShowsTheOrderAndCopiesIt() {
        openOrder("周雨桐")
        listOf("已完成", "拍摄进度", "光影摄影馆", "单人版", "¥299", "到店付款", "林摄影", "日系 · 清新", "共 2 张",
            "★★★★☆", "妆面自然，化妆师很细心。").forEach { waitText(it) }
        // The photo path comes from order 39's record, so the image check follows the seed.
        loadedImage(order(39).list("photos").first().toString())  // the order's photo, through Coil from the stub
        click("复制订单信息")
        assertTrue(clipboard().startsWith("订单号：${order(39).s("orderNo")}\n店名：光影摄影馆\n"))
    }

    @Test
    fun inStorePaymentIsConfirmedFirst() {
        openOrder("王思琪")
        click("确认收款")
        waitText("确认已收到顾客到店付款 ¥299 吗？", sub = true)
        // The dialog's 确认收款 button comes after the page's, so the last matching node is clicked.
        clickLast("确认收款")
        waitFor { order(34).s("status") == "pending_dispatch" }
        waitText("待派单")
        gone("确认收款")
    }

    @Test
    fun editSavesEveryFieldAndRefusesABadPhone() {
        openOrder("陈可欣")
        click("修改订单")
        // The 20th is used unless today is the 20th, then the 21st, so the new day always differs
        // from the current one.
        val day = stub.db.today.let { it.withDayOfMonth(if (it.dayOfMonth == 20) 21 else 20) }
        val dayText = day.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US))
        // The date field is found by the current day text that stub.db.day() returns.
        click(stub.db.day()); click(dayText, sub = true); click("确定")
        // the time pickers keep their preset hour: their clock dial can't be driven reliably under Robolectric
        click("10:00"); click("确定")
        click("单人版"); click("双人版")
        // The expiry is set to the same day, and its time keeps 10:00, so expireAt reads as "$day
        // 10:00".
        click("选填，留空即永久有效"); click(dayText, sub = true); click("确定")
        click("截止时间"); click("确定")
        input("陈小欣", "陈可欣")
        // A 7-digit phone must be refused before anything is saved.
        input("1369999", "13600000005")
        input("靠窗位置", "备注")
        click("保存修改")
        waitText("请输入正确的顾客手机号")
        input("13699990000", "1369999")
        click("保存修改")
        waitText("修改成功")
        val o = order(36)
        // The fields are read by name in the same order as the expected values.
        assertEquals(listOf("$day 10:00", "陈小欣", "13699990000", "靠窗位置", "$day 10:00", "双人版"),
            listOf("makeupTime", "customerName", "customerPhone", "remark", "expireAt", "packageItemName").map { o.s(it) })
        waitText("陈小欣 13699990000")
    }

    @Test
    fun editOfAnOrderWithoutAStudioAsksNoStudio() {
        openOrder("赵一鸣")
        click("修改订单")
        click("保存修改")
        waitText("修改成功")
        // Order 35 has no studio, so saving must not look one up and toast its absence.
        assertTrue(toasts.none { it == "摄影店不存在" })
    }

    @Test
    fun cancelIsConfirmedFirst() {
        openOrder("王思琪")
        click("取消订单")
        waitText("确定取消该订单吗？")
        click("确定")
        waitFor { order(34).s("status") == "cancelled" }
        waitText("已取消")
        gone("取消订单")
    }

    @Test
    fun withdrawingAVerificationNeedsAReasonThenReturnsToVerify() {
        openOrder("赵一鸣")
        click("撤回核验")
        waitText("请填写撤回原因")
        click("确定")
        waitText("请填写撤回原因") // the toast; the dialog stays and nothing is sent
        // The empty reason sent nothing, so the approval still stands.
        assertEquals("approved", order(35).s("verifyStatus"))
        input("截图看不清")
        click("确定")
        waitFor { top == Route.AVerify(35) }
        // The withdrawal sends the order back to pending_verify and clears verifyStatus.
        assertEquals(listOf("pending_verify", ""), listOf(order(35).s("status"), order(35).s("verifyStatus")))
    }

    @Test
    fun headStoreOrderIsDispatchedToAResidentThenCompleted() {
        openOrder("赵一鸣")
        click("派单给驻店摄影师")
        waitText("林摄影（驻店 · 接单 8）")
        // part-time photographers are not offered
        assertTrue(compose.onAllNodesWithText("赵摄影", substring = true).fetchSemanticsNodes().isEmpty())
        click("林摄影（驻店 · 接单 8）")
        waitFor { order(35).s("status") == "pending_shoot" }
        // Photographer 20 is the resident 林摄影 row picked above.
        assertEquals(20L, order(35).l("photographerId"))
        waitText("改派摄影师")
        click("完成服务（进入待评价）")
        waitFor { order(35).s("status") == "completed" }
        waitText("已完成")
    }

    @Test
    fun makeupArtistIsAssignedChangedAndUnassigned() {
        openOrder("赵一鸣")
        waitText("未指派化妆师")
        click("指派化妆师")
        click("苏化妆（驻店 · 空闲）")
        waitFor { order(35).l("makeupArtistId") == 23L }
        click("更换化妆师")
        // Only the name prefix is matched, so the row is found whatever status suffix it shows.
        click("何化妆（", sub = true)
        waitFor { order(35).l("makeupArtistId") == 24L }
        waitText("何化妆")
        click("更换化妆师")
        click("取消指派")
        // Unassigning removes the key's value, so the record reads null.
        waitFor { order(35)["makeupArtistId"] == null }
        waitText("未指派化妆师")
    }

    @Test
    fun reviewReplyShowsUnderTheReview() {
        openOrder("周雨桐")
        click("回复该评价")
        click("发送")
        waitText("请填写回复内容")
        input("谢谢您的认可")
        click("发送")
        waitText("商家回复：谢谢您的认可")
        gone("回复该评价")
        assertEquals("谢谢您的认可", stub.db.reviews.first { it.id == 50L }.s("reply"))
        // The reply is stored apart from the review, and the review's content is unchanged.
        assertEquals("妆面自然，化妆师很细心。", stub.db.reviews.first { it.id == 50L }.s("content"))
    }

    @Test
    fun reshootIsRequestedAfterTheShoot() {
        openOrder("黄子涵")
        click("申请重拍")
        waitText("确认申请重新拍摄？提交后将由摄影店审核处理。")
        input("光线太暗")
        click("确定")
        waitText("重拍申请已提交")
        // The request is stored as pending with the reason typed in the dialog.
        assertEquals(listOf("pending", "光线太暗"), listOf(order(38).s("reshootStatus"), order(38).s("reshootReason")))
    }
}
