// Part of the stand-in backend for tests and local runs, not the real server.
package com.pritarel.stub

/** Creating, paying and listing the store's orders. */
fun registerNewOrderRoutes(s: StubServer) {
    // count orders (1..10) of one package; credit is booked at once, wechat waits for payment.
    s.route("POST", "/api/store-a/orders") { req ->
        val db = req.db
        val b = db.storesB.need(req.long("storeBId"), "摄影店")
        if (db.cooperations.none { it.l("storeAId") == req.storeAId && it.l("storeBId") == b.id && it.s("status") == "accepted" })
            fail(400, "尚未与该摄影店合作")
        val p = db.packages.filter { it.l("storeBId") == b.id }.need(req.long("packageId"), "套餐")
        val items = p.recs("items")
        val item = req.long("packageItemId")?.let { items.need(it, "套餐内容") }
        if (item == null && items.size > 1) fail(400, "请选择套餐内容")
        val name = req.required("customerName", "请填写顾客姓名")
        val phone = req.str("customerPhone").trim().also { if (!PHONE.matches(it)) fail(400, "请输入正确的顾客手机号") }
        if (req.str("shootTime").length != 16) fail(400, "请选择拍摄时间")
        val count = (req.long("count") ?: 1L).toInt()
        if (count !in 1..10) fail(400, "订单数需在 1–10 之间")
        val pay = req.str("payMethod").ifEmpty { "credit" }
        if (pay != "credit" && pay != "wechat") fail(400, "支付方式错误")
        val it0 = item ?: items.firstOrNull()
        // Store A pays the studio's settle price, else the customer price.
        val amount = listOf(it0?.get("storeASettlePrice"), p["storeASettlePrice"], it0?.get("price"), p["price"]).firstNotNullOf { it as? Number }.toDouble()
        val orders = (1..count).map {
            db.addOrder("storeAId" to req.storeAId, "status" to if (pay == "credit") "pending_dispatch" else "pending_payment",
                "storeBId" to b.id, "storeBName" to b.s("name"), "packageId" to p.id, "packageName" to p.s("name"),
                "packageItemId" to it0?.id, "packageItemName" to (it0?.s("name") ?: ""), "shootTime" to req.str("shootTime"),
                "shootLocation" to fromJson(req.obj("shootLocation")), "_shootLocations" to fromJson(req.arr("shootLocations")),
                "customerName" to name, "customerPhone" to phone, "payMethod" to pay, "expireAt" to req.str("expireAt"),
                "remark" to req.str("remark").trim(), "amount" to amount, "paidAt" to if (pay == "credit") db.now() else "",
            ).also { o ->
                if (pay == "credit") db.addBill(o)
                db.addMessage(req.storeAId, "新订单已创建", "顾客${name}的订单 ${o.s("orderNo")} 已创建。", o.id)
            }
        }
        json("order" to orders.first(), "count" to count)
    }
}
