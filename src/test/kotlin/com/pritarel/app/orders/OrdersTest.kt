package com.pritarel.app.orders

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.pritarel.app.AppTest
import com.pritarel.app.core.AppConfig
import com.pritarel.app.ui.nav.Route
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Area C helpers: the orders tab as the start, its search and the clipboard. */
abstract class OrdersAppTest(start: Route = Route.Orders) : AppTest(start = start) {
    fun search(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    /** Opens the order of [customer] from the orders tab as a user would: search, then tap its card. */
    fun openOrder(customer: String) {
        waitText("全部订单")
        search(customer)
        click("$customer 1", sub = true) // the card's customer row, not the search field
        waitFor { top is Route.OrderDetail }
        waitText("基本信息")
    }

    /** Clicks the last clickable node showing [text] (a dialog's button over the page's one). */
    fun clickLast(text: String) {
        val m = hasText(text) and hasClickAction()
        compose.waitUntil(15_000) { compose.onAllNodes(m).fetchSemanticsNodes().size > 1 }
        compose.onAllNodes(m).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        compose.waitForIdle()
    }

    fun order(id: Long) = stub.db.orders.first { it.id == id }
}

class OrdersTest : OrdersAppTest(start = Route.Home) {

    @Test
    fun tabsSearchRefreshRetryOpenAndCopy() {
        click("订单")
        waitText("全部订单")
        waitText("张小雨", sub = true)
        click("待支付")
        waitText("王思琪", sub = true)
        gone("张小雨 13600000001")
        click("全部")
        waitText("张小雨", sub = true)
        // search by studio name, then by phone; a search that hides all says so
        search("光影")
        gone("张小雨 13600000001")
        search("13600000005")
        waitText("陈可欣", sub = true)
        search("没有这个订单")
        waitText("没有匹配的订单")
        click("×")
        waitText("张小雨", sub = true)

        // pull to refresh picks up a new order
        stub.db.addOrder("storeAId" to 1L, "customerName" to "新来的顾客", "customerPhone" to "13611112222")
        compose.onNode(hasText("张小雨", substring = true) and hasClickAction()).performTouchInput { swipeDown() }
        search("新来的顾客")
        waitText("新来的顾客 13611112222")
        search("")

        // a failed load shows 重试, which reloads once the server answers again
        val url = AppConfig.BASE_URL
        AppConfig.BASE_URL = "http://127.0.0.1:1"
        click("已完成")
        waitText("重试")
        AppConfig.BASE_URL = url
        click("重试")
        waitText("周雨桐", sub = true)
        gone("重试")

        // 复制 copies the summary; pending_verify opens the verification, others the detail
        click("复制")
        assertTrue(clipboard(), clipboard().startsWith("订单号：${order(39).s("orderNo")}\n店名：光影摄影馆"))
        click("周雨桐", sub = true)
        waitFor { top == Route.OrderDetail(39) }
        onMain { com.pritarel.app.core.ServiceLocator.navigator.pop() }
        click("待核验")
        click("张小雨", sub = true)
        waitFor { top is Route.AVerify }
        assertEquals(Route.AVerify(32), top)
    }
}
