/*
 * Drives the bills page and takes every expected count and total from stub.db, so the asserted
 * text follows whatever the seed holds. The bills helper applies the same type and date filter the
 * page should apply. Each test then clicks a filter and waits for the heading count that filter
 * must produce. The export test also checks the file left in the cache directory and the view
 * intent raised through the file provider.
 */
package com.pritarel.app.bills

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import com.pritarel.app.AppTest
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.util.Format
import com.pritarel.stub.Rec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** 账单管理: this month's bills with totals, the filters, reset, and the .xlsx export. */
class BillsTest : AppTest() {
    /**
     * The default range runs from the first of the month through today, so both ends move with the
     * day the suite runs.
     */
    private val today = LocalDate.now()
    private val first = today.withDayOfMonth(1)

    /**
     * A null type keeps every pay method; the dates are compared as ISO yyyy-MM-dd strings, which
     * are fixed width, so string order matches date order and both ends are inclusive.
     */
    private fun bills(type: String?, from: LocalDate): List<Rec> = stub.db.bills.filter {
        (type == null || it.s("payMethod") == type) && it.s("billDate") >= from.toString() && it.s("billDate") <= today.toString()
    }

    private fun open() = onMain { ServiceLocator.navigator.push(Route.Bills) }

    @Test
    fun listsThisMonthWithTotalsFiltersByTypeAndDateAndResets() {
        open()
        waitText(first.toString())
        waitText("账单明细（${bills(null, first).size}）")
        // On open the page shows the credit total; summing the same filtered records keeps this in
        // step with the seed.
        waitText(Format.formatMoney(bills("credit", first).sumOf { it.d("amount") }))
        click("记账")
        waitText("账单明细（${bills("credit", first).size}）")
        click("微信支付")
        waitText("账单明细（${bills("wechat", first).size}）")
        // Start date: the 12th (or today) of this month, picked in the date dialog.
        val from = first.withDayOfMonth(minOf(12, today.dayOfMonth))
        click(first.toString())
        // The date dialog labels days in US English; sub = true matches a node whose text only
        // contains this date.
        click(from.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US)), sub = true)
        click("确定")
        waitText(from.toString())
        waitText("账单明细（${bills("wechat", from).size}）")
        click("重置")
        waitText(first.toString())
        waitText("账单明细（${bills(null, first).size}）")
    }

    @Test
    fun anEarlierFilterAnsweringLateIsDropped() {
        // Moving every bill to today puts them all inside the default range on any day of the
        // month.
        stub.db.bills.forEach { it["billDate"] = today.toString() }
        stub.db.bills.remove(stub.db.bills.first { it.s("payMethod") == "wechat" })  // so the two counts differ
        open()
        waitText("账单明细（${bills(null, first).size}）")
        // The credit request is held so it answers after the later wechat one; the wechat count is
        // waited for before the release.
        stub.hold = "type=credit"
        click("记账")
        click("微信支付")
        waitText("账单明细（${bills("wechat", first).size}）")
        stub.release()
        // After the release, the late credit answer must never replace the wechat count on screen.
        staysAway("账单明细（${bills("credit", first).size}）")
    }

    @Test
    fun exportSavesTheXlsxAndOpensItAndAnEmptyListIsRefused() {
        stub.db.bills.forEach { it["billDate"] = today.toString() }
        // The export is expected to report exactly the bills of store 1.
        val n = stub.db.bills.count { it.l("storeAId") == 1L }
        open()
        waitText("账单明细（$n）")
        click("导出账单明细")
        waitText("已导出 $n 条账单")
        val app = RuntimeEnvironment.getApplication()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("com.pritarel.app.fileprovider", intent.data?.authority)
        // Exactly one non-empty file must be in cache/exports after the first export.
        assertTrue(File(app.cacheDir, "exports").listFiles()!!.single().length() > 0)
        stub.db.bills.clear()
        click("重置")
        waitText("账单明细（0）")
        click("导出账单明细")
        // The empty-list text is already on the page, so a second node with the same text shows
        // the export was refused.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("当前筛选条件下暂无账单").fetchSemanticsNodes().size == 2 }
    }
}
