/*
 * Runs the staff-management screen against the stub backend and checks each decision in the stub
 * database: a new application is rejected, a seeded one is approved, and that applicant's phone
 * then signs in to the customer-service home without the owner figures. A second test stops the
 * stub so that loading fails.
 */
package com.pritarel.app.ui.staff

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.pritarel.app.AppTest
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.nav.Route
import org.junit.Assert.assertTrue
import org.junit.Test

/** Staff management: the owner approves or rejects applications; an approved one signs in as customer service. */
class StaffTest : AppTest() {
    /**
     * Reads the stub's record directly; first throws when no application has that name.
     */
    private fun status(name: String) = stub.db.staffApplications.first { it.s("name") == name }.s("status")

    @Test
    fun ownerRejectsAndApprovesThenTheStaffSignsInAsCustomerService() {
        // The list is sorted newest first by createdAt, so this row should own the first 拒绝
        // button.
        stub.db.add(stub.db.staffApplications, "storeAId" to 1L, "name" to "小周", "phone" to "13800000010",
            "status" to "pending", "createdAt" to stub.db.now())
        click("我的")
        compose.onNodeWithContentDescription("设置").performClick()
        click("员工管理")
        waitText("小周")
        waitText("已通过")
        click("拒绝")
        inDialog("拒绝")
        waitFor { status("小周") == "rejected" }
        waitText("已拒绝")
        click("通过")
        inDialog("通过")
        waitFor { status("小林") == "approved" }
        // Signs out on the main thread, which leaves a clean login screen for the next sign-in.
        onMain { ServiceLocator.session.clearLogin(); ServiceLocator.navigator.replaceRoot(Route.Login) }
        signInByCode("13800000009")
        waitText("代客下单")
        assertTrue(ServiceLocator.session.state.value.isStoreACs)
        assertTrue(compose.onAllNodesWithText("本月消费").fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodesWithText("全部订单 ›").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aListThatFailsToLoadSaysSo() {
        stub.stop()
        onMain { ServiceLocator.navigator.push(Route.StaffManage) }
        waitText("加载失败，请稍后重试")
        assertTrue(compose.onAllNodesWithText("暂无客服申请").fetchSemanticsNodes().isEmpty())
    }
}
