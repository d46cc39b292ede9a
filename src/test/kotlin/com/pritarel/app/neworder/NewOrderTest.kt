/*
 * Walks the new-order wizard step by step and checks both the messages on screen and the orders
 * written to stub.db. Orders made by the wizard are told apart by the customer name the tests
 * type, and toStep4 fills the fixed path to the payment step. Other tests reach the held-answer
 * race, the role-dependent no-partner prompt and the new-orders list, and the list's order is
 * checked by the nodes' positions on screen.
 */
package com.pritarel.app.neworder

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.pritarel.app.AppTest
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.nav.Route
import com.pritarel.stub.Rec
import com.pritarel.stub.byId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The new-order wizard (Home's quick card pushes Route.NewOrder) and the new-orders list (Home's banners). */
class NewOrderTest : AppTest() {

    /**
     * Pushes on the main thread, since the navigator is driven from there in every test.
     */
    private fun open(route: Route = Route.NewOrder) = onMain { ServiceLocator.navigator.push(route) }
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Seed orders use other names, so this finds only the orders the wizard created, in stub
     * order.
     */
    private fun newOrders() = stub.db.orders.filter { it.s("customerName") == "测试顾客" }

    /** Picks [day] of this month in the date dialog that [field] opens. */
    private fun pickDate(field: String, day: Int) {
        click(field)
        // The leading comma lets the label match as a substring, so day 15 can't also match a day
        // such as 5.
        click(LocalDate.now().withDayOfMonth(day).format(DateTimeFormatter.ofPattern(", MMMM d, yyyy", Locale.US)), sub = true)
        click("确定")
    }

    /** Studio 光影摄影馆, package 职业形象照 (one location, no items), day 15, a customer, [count] orders: step 4. */
    private fun toStep4(count: Int) {
        open()
        click("光影摄影馆")
        click("职业形象照")
        pickDate("请选择日期", 15)
        type("请输入顾客姓名", "测试顾客")
        type("顾客凭此手机号查单", "13912345678")
        // The count starts at 1, so count - 1 presses of ＋ reach count orders; toStep4(2) presses
        // it once.
        repeat(count - 1) { click("＋") }
        click("下一步")
        waitText("支付方式")
    }

    @Test
    fun studioFromPartnersOrSearchAndApplyToPartner() {
        open()
        waitText("已合作 · 点击选择")
        assertTrue(!shown("✓")) // step 1 is current, not done
        click("搜索全部")
        waitText("白桦影像")
        type("输入店名/地址/手机号筛选，留空浏览全部", "滨江")
        gone("光影摄影馆")
        click("申请合作")
        waitText("合作申请已提交")
        // Applying writes a pending cooperation for studio 8.
        assertEquals("pending", stub.db.cooperations.first { it.l("storeBId") == 8L }.s("status"))
        // the contact name finds the partnered studio, which has 选择
        compose.onNode(hasSetTextAction()).performTextClearance()
        type("输入店名/地址/手机号筛选，留空浏览全部", "刘光")
        gone("白桦影像")
        click("选择")
        waitText("清新写真套餐")
    }

    @Test
    fun noPartnerPromptSendsOwnerToCooperationAndOnlyInformsCs() {
        // With no cooperations, the owner is offered a way to the cooperation page.
        stub.db.cooperations.clear()
        open()
        waitText("您还没有合作的摄影店，请先添加摄影店后再下单")
        click("去添加")
        waitFor { top == Route.Cooperation }

        // Signed in as CS, the same empty state gives only an informational dialog, and the page
        // stays on NewOrder.
        onMain { signIn(CS) }
        open()
        waitText("当前店铺还没有合作的摄影店", sub = true)
        click("我知道了")
        gone("暂无可下单的摄影店")
        assertEquals(Route.NewOrder, top)
        click("搜索全部")
        waitText("联系店主")
    }

    @Test
    fun packagesOfTheChosenStudioOnly() {
        // Accepting studio 7 lists both partner studios, so the user can switch between them.
        stub.db.cooperations.first { it.l("storeBId") == 7L }.patch("status" to "accepted")
        open()
        click("光影摄影馆")
        waitText("¥399 起")
        waitText("商家合约价 ¥299 起")
        waitText("¥199")
        click("重新选店")
        click("拾光写真馆")
        waitText("汉服古风套餐")
        assertTrue(!shown("清新写真套餐"))
        // a studio whose packages fail to load shows none of the previous studio's
        click("重新选店")
        // With store 7 gone, its packages request fails, and the error names id 7.
        stub.db.storesB.removeIf { it.id == 7L }
        click("拾光写真馆")
        waitText("加载套餐失败：店铺 id = 7")
        assertTrue(!shown("汉服古风套餐"))
    }

    @Test
    fun packagesOfAStudioPickedBeforeAndAnsweringLateAreDropped() {
        stub.db.cooperations.first { it.l("storeBId") == 7L }.patch("status" to "accepted")
        // Studio 6's catalog is held so its packages answer after studio 7's have been shown.
        stub.hold = "/api/catalog/stores/6"
        open()
        click("光影摄影馆")
        click("重新选店")
        click("拾光写真馆")
        waitText("汉服古风套餐")
        stub.release()
        staysAway("清新写真套餐")
    }

    @Test
    fun detailsAreCheckedBeforeStep4() {
        // A limit of 2 over three locations lets the test reach both the maximum and the minimum
        // checks.
        stub.db.packages.byId(12)!!.patch("locationLimit" to 2, "locations" to listOf("棚拍", "西湖", "湿地").map {
            Rec("address" to "杭州${it}路 1 号", "name" to it, "lat" to 30.2, "lng" to 120.1)
        }.toMutableList())
        open()
        click("光影摄影馆")
        click("清新写真套餐")
        click("下一步")
        waitText("请选择套餐内容")
        click("双人版")
        click("下一步")
        waitText("请选择拍摄日期")
        pickDate("请选择日期", 10)
        click("指定时间")
        click("下一步")
        waitText("请选择具体时间")
        click("请选择时间")
        click("确定")
        // One location (棚拍) starts out chosen, so 西湖 makes two and 湿地 is refused.
        waitText("拍摄地点（已选 1/2 个）")
        click("西湖")
        click("湿地")
        waitText("最多可选 2 个地点")
        // Unticking 棚拍 and 西湖 leaves none, which the next step rejects.
        click("棚拍")
        click("西湖")
        click("下一步")
        waitText("请至少勾选 1 个拍摄地点")
        click("湿地")
        // A promotion date on the 9th falls before the shoot on the 10th, which sets up the later
        // expiry check.
        pickDate("选填（促销限时用）", 9)
        click("下一步")
        waitText("请选择有效期截止时间")
        click("截止时间")
        click("确定")
        click("下一步")
        waitText("有效期需晚于拍摄时间")
        // The field now shows the 9th as an ISO date, so it is clicked by that text and moved to
        // the 11th.
        pickDate(LocalDate.now().withDayOfMonth(9).toString(), 11)
        click("下一步")
        waitText("请填写顾客姓名")
        type("请输入顾客姓名", "测试顾客")
        type("顾客凭此手机号查单", "1391234")
        click("下一步")
        waitText("请输入正确的顾客手机号")
        // Appending four digits gives the 11-digit 13912345678.
        waitText("1391234").performTextInput("5678")
        // From 1, ＋, ＋ and − leave 2 orders.
        click("＋"); click("＋"); click("−")
        waitText("将创建 2 个独立订单，摄影店分别接单")
        click("下一步")
        waitText("支付方式")
        waitText("双人版（顾客价 ¥599）")
        waitText("${LocalDate.now().withDayOfMonth(10)} 10:00")
        waitText("已选 1 个")
        waitText("2 单")
    }

    @Test
    fun creditCreatesEveryOrderAndOpensTheFirst() {
        toStep4(2)
        click("提交下单")
        waitText("下单成功（2单）")
        waitFor { top is Route.OrderDetail }
        val made = newOrders()
        assertEquals(2, made.size)
        // Every order made by credit waits for dispatch and uses package 13, the one toStep4
        // picks.
        assertTrue(made.all { it.s("status") == "pending_dispatch" && it.s("payMethod") == "credit" && it.l("packageId") == 13L })
        assertEquals(Route.OrderDetail(made[0].id), top)
    }

    @Test
    fun payInStoreConfirmsTheFirstOrder() {
        toStep4(2)
        click("到店付款（下单后确认收款）")
        click("提交下单")
        waitText("共 2 单", sub = true)
        click("确认收款")
        // Confirming payment pays only the first order; the message reports the other one still
        // unpaid.
        waitText("支付成功，其余 1 单待支付")
        waitFor { top is Route.OrderDetail }
        val (first, second) = newOrders()
        assertEquals(Route.OrderDetail(first.id), top)
        assertEquals("pending_dispatch", first.s("status"))
        assertTrue(first.s("paidAt").isNotEmpty())
        assertEquals("pending_payment", second.s("status"))
    }

    @Test
    fun cancelledPayDialogOpensTheOrderUnpaid() {
        toStep4(1)
        click("到店付款（下单后确认收款）")
        click("提交下单")
        waitText("当前暂未开通线上支付")
        click("取消")
        waitFor { top is Route.OrderDetail }
        val o = newOrders().single()
        assertEquals(Route.OrderDetail(o.id), top)
        assertEquals("pending_payment", o.s("status"))
    }

    @Test
    fun newOrdersArePendingNotTodayNewestFirst() {
        // An unpaid order shot on another day counts as new and, being added last, must list
        // first.
        val o = stub.db.addOrder("storeAId" to 1L, "status" to "pending_payment", "shootTime" to stub.db.at(4, "10:00"),
            "customerName" to "新客户")
        open(Route.ANewOrders)
        waitText("新客户")
        waitText("张小雨")
        // y is the top of the first node with that text, so a smaller y means higher in the list.
        val y = { t: String -> compose.onAllNodesWithText(t)[0].fetchSemanticsNode().boundsInRoot.top }
        assertTrue(y("新客户") < y("王思琪") && y("王思琪") < y("张小雨"))
        // today's pending_dispatch (赵一鸣) and a pending_shoot order (陈可欣) are left out
        assertTrue(listOf("李晓彤").all(::shown) && listOf("赵一鸣", "陈可欣").none(::shown))
        click("新客户")
        waitFor { top == Route.OrderDetail(o.id) }
    }

    @Test
    fun newOrdersThatFailToLoadSaySo() {
        // With the stub stopped, the list must show the load failure instead of its empty message.
        stub.stop()
        open(Route.ANewOrders)
        waitText("加载失败，请稍后重试")
        assertTrue(!shown("暂无新的订单"))
    }
}
