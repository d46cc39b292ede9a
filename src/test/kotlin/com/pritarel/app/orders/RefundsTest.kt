/*
 * Opens the refund review page through the navigator and checks each decision both on screen and
 * in stub.db. openRefunds waits for the seeded statuses and reasons before any click. Approval
 * differs by whether the order has a studio, and rejection needs a reason before anything is sent.
 */
package com.pritarel.app.orders

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import com.pritarel.app.AppTest
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.nav.Route
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Refund requests: the list, approval after confirmation and rejection with a required reason. */
class RefundsTest : AppTest() {

    /**
     * Finds the refund by id; the test fails if the id is absent.
     */
    private fun refund(id: Long) = stub.db.refunds.first { it.id == id }

    private fun openRefunds() {
        waitText("首页")
        onMain { ServiceLocator.navigator.push(Route.Refunds) } // Mine's 退款审核 entry
        waitText("退款审核")
        // Both pending states and the seeded reason must be listed before the cards are clicked.
        listOf("待审核", "待本店终审", "已拒绝", "对拍摄效果不满意").forEach { waitText(it, sub = true) }
    }

    @Test
    fun approvalWithoutAStudioIsFinalAndWithOneGoesToTheStudio() {
        openRefunds()
        click("同意退款") // the first card with it: refund 46, no studio
        waitText("订单将取消", sub = true)
        click("确定")
        waitText("审核已通过，请在线下办理退款；此状态不代表款项已到账。")
        assertEquals("approved", refund(46).s("status"))
        // Approving refund 46 with no studio is final, so its order 35 is cancelled as well.
        assertEquals("cancelled", stub.db.orders.first { it.id == 35L }.s("status"))
        click("同意退款") // refund 45, with a studio
        waitText("将提交摄影店做最终审核", sub = true)
        click("确定")
        waitText("待摄影店审核")
        // With a studio, the approval only moves refund 45 to a_approved and leaves the final
        // decision to the studio.
        assertEquals("a_approved", refund(45).s("status"))
        gone("同意退款")
    }

    @Test
    fun rejectionNeedsAReason() {
        openRefunds()
        click("拒绝")
        waitText("确定拒绝「黄子涵」的退款申请吗？")
        click("确定")
        waitText("请填写拒绝原因")
        // Without a reason nothing is sent, so refund 45 stays pending.
        assertEquals("pending", refund(45).s("status"))
        compose.onNode(hasSetTextAction()).performTextInput("已超过可退款时间")
        click("确定")
        waitText("已拒绝")
        gone("拒绝")
        assertEquals(listOf("rejected", "已超过可退款时间"), listOf(refund(45).s("status"), refund(45).s("rejectReason")))
    }

    @Test
    fun aListThatFailsToLoadSaysSo() {
        waitText("首页")
        // With the stub stopped, the page must report the failure instead of showing its empty
        // message.
        stub.stop()
        onMain { ServiceLocator.navigator.push(Route.Refunds) }
        waitText("加载失败，请稍后重试")
        assertTrue(compose.onAllNodesWithText("暂无退款申请").fetchSemanticsNodes().isEmpty())
    }
}
