/*
 * UI tests of registration for a number that signs in by code for the first time and lands on
 * Register. The owner path fills in the store details and the map location, then uploads images.
 * The licence's recognition result comes from the stub's ocrLicense record, so the test patches it
 * and uploads again to move past the missing-legal-person error. The staff path verifies a code,
 * searches and picks a store, then submits an application and returns to Login with the session
 * cleared.
 */
package com.pritarel.app.ui.register

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import com.pritarel.app.AppTest
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.nav.Route
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Registration of a new signed-in user: a store (owner) or a staff application. */
class RegisterTest : AppTest(phone = null) {
    /**
     * A number not seeded in the stub, so its first sign-in goes to Register.
     */
    private val phone = "13900000088"

    @Test
    fun ownerRegistersAStoreThatWaitsForReview() {
        signInByCode(phone)
        waitFor { top == Route.Register }
        // Submitting the empty form first must be refused with the missing store-name message.
        click("完成注册")
        waitText("请输入店铺名称")
        type("请输入店铺名称（≤30 字）", "青禾妆造")
        click("地图选点")
        type("如：某某大厦", "青禾大厦")
        type("请输入详细地址", "杭州市滨江区青禾路 5 号")
        type("如 31.23", "30.2")
        type("如 121.47", "120.2")
        click("确认位置")
        waitText("重新地图选点（已选：青禾大厦）")
        pickImage("店铺照片")
        pickImage("营业执照")
        // The stub's OCR result has no legal person or credit code yet, so the page asks for a
        // clearer licence.
        waitText("未识别到法人或信用代码，请换一张更清晰的执照")
        click("完成注册")
        waitText("缺少法人信息，请先上传营业执照进行识别")
        // Fills in the stub's OCR result; the licence is then picked again so recognition runs
        // once more with data.
        stub.db.ocrLicense.patch("legalPerson" to "林青", "creditCode" to "91330108MA2TEST001", "validPeriod" to "长期")
        pickImage("营业执照")
        waitText("91330108MA2TEST001")
        click("完成注册")
        // With the licence recognised, the next missing item is the ID card front.
        waitText("请上传法人身份证人像面")
        pickImage("身份证人像面")
        pickImage("身份证国徽面")
        click("完成注册")
        waitText("店铺审核中")
        val store = stub.db.storesA.last()
        // The stored contact name is the legal person from the OCR result.
        assertEquals(listOf("青禾妆造", "pending", "林青", "杭州市滨江区青禾路 5 号"),
            listOf("name", "licenseStatus", "contactName", "address").map { store.s(it) })
        // The single store photo was uploaded to a stub image path.
        assertTrue(store.list("storePhotos").single().toString().startsWith("/api/img/"))
        assertTrue(ServiceLocator.session.state.value.isStoreAOwner)
    }

    @Test
    fun staffApplicationIsSubmittedAndReturnsToLogin() {
        signInByCode(phone)
        waitFor { top == Route.Register }
        click("客服")
        waitText("Pritarel 妆造·万象城店")
        // The other seeded store is not listed before a search.
        assertTrue(compose.onAllNodesWithText("晓妆造型工作室").fetchSemanticsNodes().isEmpty())
        click("获取验证码")
        // The resend countdown shows that a code was sent.
        waitText("s 后重发", sub = true)
        type("请输入验证码", stub.db.lastCode(phone)!!)
        type("请输入您的姓名", "小周")
        click("提交申请")
        // Submitting before a store is chosen is refused.
        waitText("请选择要加入的店铺")
        type("搜索店铺名称", "万象")
        // Waits until the search field holds the keyword before picking a result.
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction() and hasText("万象")).fetchSemanticsNodes().isNotEmpty() }
        click("Pritarel 妆造·万象城店")
        waitText("已选择")
        click("提交申请")
        click("我知道了")
        // After the application the app returns to Login with no token.
        waitFor { top == Route.Login && ServiceLocator.session.state.value.token.isEmpty() }
        // The activity's RegisterViewModel no longer reports staffSubmitted once back on Login.
        assertFalse(ViewModelProvider(compose.activity)[RegisterViewModel::class.java].state.value.staffSubmitted)
        val app = stub.db.staffApplications.last()
        // The application is read back from the stub, with storeAId as a string.
        assertEquals(listOf("小周", phone, "pending", "1"), listOf("name", "phone", "status", "storeAId").map { app.s(it) })
    }
}
