/*
 * UI tests of 线上自助下单: the owner manages the store QR code and online-package bindings, and
 * customer service may only read. The QR image the page loaded is decoded with ZXing to check that
 * it carries the store's token. Copy, preview and regenerate are checked against the clipboard and
 * the stub's qrToken. The binding tests add, edit and delete entries and compare the stub's
 * onlineBindings with the count seeded before the test.
 */
package com.pritarel.app.ui.onlineconfig

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.pritarel.app.AppTest
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.nav.Route
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

/** 线上自助下单 as the owner: the store QR code and the online-package bindings. */
class OnlineConfigTest : AppTest() {

    /**
     * Pushes the AOnlineConfig route on the main thread.
     */
    private fun open() = onMain { ServiceLocator.navigator.push(Route.AOnlineConfig) }

    /** The text of the QR code that the page's RemoteImage loaded from the stub for [token]. */
    private fun qrText(token: String): String {
        val img = loadedImage("/api/img/store-qr.png?token=$token")
        // Copies the bitmap's ARGB pixels row by row into an array of width × height ints.
        val px = IntArray(img.width * img.height).also { img.getPixels(it, 0, img.width, 0, 0, img.width, img.height) }
        // ZXing binarises the luminance and decodes the QR; decode throws if no code is found,
        // which fails the test.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(img.width, img.height, px)))).text
    }

    private fun bindings() = stub.db.onlineBindings

    /**
     * Waits until more than i clickable nodes show the text, then scrolls to the zero-based i-th
     * one and clicks it.
     */
    private fun nth(text: String, i: Int) = (hasText(text) and hasClickAction()).let { m ->
        compose.waitUntil(10_000) { compose.onAllNodes(m).fetchSemanticsNodes().size > i }
        compose.onAllNodes(m)[i].apply { performScrollTo() }.performClick()
    }

    @Test
    fun qrCodePreviewCopyAndRegenerate() {
        open()
        waitText("店内二维码")
        // The decoded QR content equals the seeded token.
        assertEquals("qr-a1-seed", qrText("qr-a1-seed"))
        click("预览大图")
        click("关闭")
        // Closing the preview removes its 关闭 button.
        gone("关闭")
        click("复制二维码内容")
        waitText("二维码内容已复制")
        assertEquals("qr-a1-seed", clipboard())
        click("重新生成")
        waitText("生成后店内已张贴的旧二维码会立即失效，需要重新打印张贴。确定继续吗？")
        inDialog("确定")
        waitText("已生成新二维码")
        // Regenerating changes the stub's token.
        val token = stub.db.storesA.first().s("qrToken")
        assertNotEquals("qr-a1-seed", token)
        click("复制二维码内容")
        // The clipboard must come to hold the new token, not the seed.
        waitFor { clipboard() == token }
    }

    @Test
    fun bindingsAddEditAndDelete() {
        val seeded = bindings().size
        open()
        waitText("【抖音】妆造写真单人")
        waitText("渠道：抖音 · 线上售价 ¥199")
        waitText("绑定：妆造写真单人套餐（妆造+摄影）· 记账价 ¥299")
        // Add two channel entries to 新娘跟妆 (the first self package); a bad price is refused.
        click("＋ 新增绑定")
        waitText("团购页上的套餐名").performTextInput("抖音新娘跟妆")
        waitText("顾客实付价（元）").performTextInput("-5")
        click("保存")
        // -5 is refused with a message naming entry 1.
        waitText("请填写第 1 个正确的线上售价")
        // The price field is found by its current text and the value replaced.
        waitText("-5").performTextReplacement("499")
        click("＋ 添加另一个渠道套餐")
        waitText("团购页上的套餐名").performTextInput("美团新娘跟妆")
        waitText("顾客实付价（元）").performTextInput("520")
        click("保存")
        waitText("已保存")
        waitText("抖音新娘跟妆")
        // Both new bindings are appended after the seeded ones, in the order entered, with their
        // prices.
        assertEquals(listOf("抖音新娘跟妆" to 499.0, "美团新娘跟妆" to 520.0),
            bindings().drop(seeded).map { it.s("name") to it.d("price") })
        // Both new entries point to one and the same self package.
        assertEquals(setOf(28L), bindings().drop(seeded).map { it.l("storeAPackageId") }.toSet())
        // Edit the first: a new name, taken off sale.
        nth("编辑", 0)
        waitText("编辑绑定")
        // Matches the name by its text plus a set-text action, so the edit field is chosen and not
        // the card showing the same name.
        compose.onNode(hasText("【抖音】妆造写真单人") and hasSetTextAction()).performTextReplacement("【抖音】单人妆造写真")
        click("✓")
        click("保存")
        // Waits for the stub to record the binding as off.
        waitFor { bindings()[0].s("status") == "off" }
        gone("编辑绑定")
        assertEquals("【抖音】单人妆造写真" to "off", bindings()[0].s("name") to bindings()[0].s("status"))
        // Delete the second after confirmation.
        nth("删除", 1)
        waitText("确定删除「【美团】新娘跟妆」吗？删除后顾客将无法再选择该线上套餐。")
        inDialog("确定")
        waitText("已删除")
        gone("【美团】新娘跟妆")
        // Two were added and one deleted, so the stub holds one more than was seeded.
        assertEquals(seeded + 1, bindings().size)
    }
}

/** Customer service reads the page but changes nothing. */
class OnlineConfigCsTest : AppTest(CS) {

    @Test
    fun customerServiceOnlyReads() {
        onMain { ServiceLocator.navigator.push(Route.AOnlineConfig) }
        waitText("客服身份只读，仅店主可修改")
        waitText("【美团】新娘跟妆")
        // No add button is shown for this role.
        assertEquals(0, compose.onAllNodesWithText("＋ 新增绑定").fetchSemanticsNodes().size)
        assertEquals(0, compose.onAllNodesWithText("编辑").fetchSemanticsNodes().size)
        // Regenerate is still clickable, but the tap is refused and the stub's token stays the
        // seed.
        click("重新生成")
        waitText("仅店主可修改，请切换为店主身份")
        assertEquals("qr-a1-seed", stub.db.storesA.first().s("qrToken"))
    }
}
