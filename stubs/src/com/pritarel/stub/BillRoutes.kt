// Part of the stand-in backend for tests and local runs, not the real server.
package com.pritarel.stub

import org.apache.poi.xssf.usermodel.XSSFWorkbook
import java.io.ByteArrayOutputStream

/** Rows an export holds at most. */
const val EXPORT_CAP = 5000

/** The store's bills filtered by type (wechat / credit) and billDate range (yyyy-MM-dd), newest first. */
private fun Req.filteredBills(): List<Rec> {
    val type = q("type"); val start = q("startDate"); val end = q("endDate")
    return db.bills.filter {
        val day = it.s("billDate").take(10)
        it.l("storeAId") == storeAId && (type == null || it.s("payMethod") == type) &&
            (start == null || day >= start) && (end == null || day <= end)
    }.sortedWith(compareByDescending<Rec> { it.s("billDate") }.thenByDescending { it.id })
}

private val BILL_FIELDS = arrayOf("id", "orderNo", "payMethod", "storeBName", "packageName", "customerName", "billDate", "amount")

/** Bills: the filtered list with totals, and its export as an .xlsx file. */
fun registerBillRoutes(s: StubServer) {
    s.route("GET", "/api/store-a/bills") { req ->
        val list = req.filteredBills()
        fun total(m: String) = list.filter { it.s("payMethod") == m }.sumOf { it.d("amount") }
        json("list" to list.map { it.pick(*BILL_FIELDS) }, "totalWechat" to total("wechat"), "totalCredit" to total("credit"),
            "count" to list.size)
    }

    s.route("GET", "/api/store-a/bills/export") { req ->
        val all = req.filteredBills()
        val rows = all.take(EXPORT_CAP)
        val out = ByteArrayOutputStream()
        XSSFWorkbook().use { wb ->
            val sheet = wb.createSheet("账单明细")
            listOf(listOf("订单号", "支付方式", "摄影店", "套餐", "顾客", "账单时间", "金额")).plus(rows.map {
                listOf(it.s("orderNo"), if (it.s("payMethod") == "wechat") "微信支付" else "记账", it.s("storeBName"),
                    it.s("packageName"), it.s("customerName"), it.s("billDate"), it.d("amount"))
            }).forEachIndexed { i, cells ->
                val row = sheet.createRow(i)
                cells.forEachIndexed { c, v -> if (v is Double) row.createCell(c).setCellValue(v) else row.createCell(c).setCellValue(v.toString()) }
            }
            wb.write(out)
        }
        Raw(out.toByteArray(), "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            mapOf("X-Export-Count" to rows.size.toString(), "X-Export-Capped" to if (all.size > EXPORT_CAP) "1" else "0"))
    }
}
