/*
 * UI tests of Home for the signed-in owner. The dashboard figures are checked against values
 * computed from the stub's bills. Each entry must open its route and is then popped so Home is on
 * top again. Refreshing is done by leaving and re-entering Home, which lets a test change stub
 * data (notices, licence status) and see the effect. A store whose licence is pending or rejected
 * shows only its status and hides the entries.
 */
package com.pritarel.app.ui.home

import androidx.compose.ui.test.onAllNodesWithText
import com.pritarel.app.AppTest
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.util.Format
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Home: the owner's dashboard, its entries, notices and the store-review gate. */
class HomeTest : AppTest() {
    /**
     * The text of the seeded notice that the tests look for and close.
     */
    private val notice = "节假日期间请提前确认化妆师排班。"

    /**
     * Clicks a node whose text contains the label, waits until the top route satisfies the check,
     * then pops so the next entry can be reached on Home.
     */
    private fun opens(text: String, expected: (Route) -> Boolean) {
        click(text, sub = true)
        waitFor { expected(top) }
        onMain { ServiceLocator.navigator.pop() }
    }

    /** Leaves Home and comes back, which refreshes it. */
    private fun reenterHome() {
        click("订单")
        click("首页")
    }

    @Test
    fun dashboardShowsFiguresAndOpensEachPage() {
        waitText("Pritarel 妆造·万象城店")
        waitText(notice)
        waitText("共 3 单")
        // Builds the first day of the current month by keeping today's first 8 characters and
        // appending 01. The >= below compares strings, so this relies on billDate having the same
        // fixed-width form.
        val month = Format.todayStr().take(8) + "01"
        // Sums only store 1's bills dated from the start of this month; Home must show that total
        // formatted as money.
        val spend = stub.db.bills.filter { it.l("storeAId") == 1L && it.s("billDate") >= month }.sumOf { it.d("amount") }
        waitText(Format.formatMoney(spend))
        waitText("顾客自助提单待核验（1）")
        opens("顾客自助提单待核验") { it is Route.AVerify }
        opens("有 1 个待支付订单") { it == Route.ANewOrders }
        opens("新的订单（3）") { it == Route.ANewOrders }
        opens("新建约拍") { it == Route.NewOrder }
        // Uses the first arrived order; its customer name on Home opens that order's detail.
        val o6 = stub.db.orders.first { it.s("status") == "arrived" }
        opens(o6.s("customerName")) { it == Route.OrderDetail(o6.id) }
        click("全部订单 ›")
        waitFor { top == Route.Orders }
    }

    @Test
    fun closedNoticeStaysClosed() {
        waitText(notice)
        click("×")
        gone(notice)
        // Waits until the stub has recorded who closed the notice, so the close is known to the
        // server before Home reloads.
        waitFor { stub.db.notices[0].list("closedBy").isNotEmpty() }
        stub.db.add(stub.db.notices, "storeAId" to 1L, "title" to "平台通知", "content" to "新通知", "createdAt" to stub.db.now())
        reenterHome()
        waitText("新通知")
        // After the refresh the new notice shows while the closed one stays hidden.
        assertTrue(compose.onAllNodesWithText(notice).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun storeUnderReviewOrRejectedShowsOnlyItsStatus() {
        waitText("共 3 单")
        // Changing the stub's licence status takes effect only once Home is re-entered.
        stub.db.storesA[0].patch("licenseStatus" to "pending")
        reenterHome()
        waitText("店铺审核中")
        // Under review, the entries are hidden, so 新建约拍 is absent.
        assertTrue(compose.onAllNodesWithText("新建约拍").fetchSemanticsNodes().isEmpty())
        stub.db.storesA[0].patch("licenseStatus" to "rejected", "licenseRejectReason" to "执照照片模糊")
        reenterHome()
        waitText("原因：执照照片模糊", sub = true)
        click("重新提交")
        waitFor { top == Route.Mine }
        assertEquals(Route.Mine, top)
    }
}
