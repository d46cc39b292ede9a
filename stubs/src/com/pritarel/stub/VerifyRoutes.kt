// Part of the stand-in backend for tests and local runs, not the real server.
package com.pritarel.stub

/** Verification of online self-orders: counts, package options, approve and reject. */
fun registerVerifyRoutes(s: StubServer) {
    s.route("GET", "/api/store-a/pending-verify-count") { req ->
        val list = req.db.orders.filter { it.l("storeAId") == req.storeAId && it.s("status") == "pending_verify" }
        json("pending" to list.count { it.s("verifyStatus") != "rejected" }, "rejected" to list.count { it.s("verifyStatus") == "rejected" })
    }

    s.route("GET", "/api/orders/{id}/verify-package-options") { req ->
        val o = req.order()
        val db = req.db
        val coop = db.cooperations.filter { it.l("storeAId") == o.l("storeAId") && it.s("status") == "accepted" }.map { it.l("storeBId") }
        // Online packages of the store: bound to a self package = "self", to a studio package = "platform".
        val items = db.onlineBindings.filter { it.l("storeAId") == o.l("storeAId") && it.s("status") == "on" }.map { b ->
            val sp = db.selfPackages.byId(b.l("storeAPackageId"))
            json("type" to if (sp != null) "self" else "platform", "onlinePackageId" to b.id, "name" to b.s("name"),
                "suggestedAmount" to b.d("price"), "serviceType" to (sp?.s("serviceType") ?: "photography"),
                "defaultFulfill" to sp?.s("defaultFulfill").orEmpty(), "fulfillPhotographer" to (sp?.b("fulfillPhotographer") ?: false),
                "fulfillStoreB" to (sp?.b("fulfillStoreB") ?: false),
                "storeBindings" to sp?.recs("storeBindings").orEmpty().map {
                    it.pick("storeBId", "storeBName", "isDefault", "packageName", "packageItemName") + ("usable" to toJsonElement(it.l("storeBId") in coop))
                })
        }
        val artists = db.photographers.filter { it.s("profession") == "makeup" && it.l("partnerStoreAId") == o.l("storeAId") }.map {
            it.pick("id", "name", "avatar", "idle", "todayCount") + ("roleText" to toJsonElement(roleText(it.s("role"))))
        }
        json("items" to items, "makeupArtists" to artists)
    }

    s.route("POST", "/api/orders/{id}/verify-approve") { req ->
        val o = req.order()
        val db = req.db
        if (o.s("status") != "pending_verify") fail(400, "订单不在待核验状态")
        // Only the fields sent are changed.
        listOf("customerName", "customerPhone", "customerWechat", "customerBackupPhone", "remark", "makeupTime")
            .forEach { k -> req.strOrNull(k)?.let { o[k] = it } }
        req.double("amount")?.let { o["amount"] = it }
        req.long("onlinePackageId")?.let { id ->
            val b = db.onlineBindings.need(id, "套餐")
            o.patch("onlinePackageId" to id, "onlinePackageName" to b.s("name"), "onlineChannel" to b.s("channel"), "onlinePrice" to b.d("price"))
            val sp = db.selfPackages.byId(b.l("storeAPackageId"))
            if (sp != null) o.patch("storeAPackageId" to sp.id, "packageName" to sp.s("name"), "serviceType" to sp.s("serviceType"),
                "storeBId" to null, "storeBName" to "", "packageId" to null, "packageItemId" to null, "packageItemName" to "")
            else o.patch("storeAPackageId" to null, "serviceType" to "photography", "packageName" to b.s("packageName"),
                "packageId" to b["packageId"], "packageItemId" to b["packageItemId"], "storeBId" to b.l("storeBId"),
                "storeBName" to db.storesB.byId(b.l("storeBId"))?.s("name").orEmpty())
        }
        when (req.str("fulfillType")) {
            "photographer" -> o.patch("storeBId" to null, "storeBName" to "", "packageId" to null, "packageItemId" to null)
            "storeB" -> {
                val sb = db.storesB.need(req.long("storeBId"), "摄影店")
                val bind = db.selfPackages.byId(o.l("storeAPackageId"))?.recs("storeBindings")?.firstOrNull { it.l("storeBId") == sb.id }
                o.patch("storeBId" to sb.id, "storeBName" to sb.s("name"), "packageId" to bind?.get("packageId"),
                    "packageItemId" to bind?.get("packageItemId"), "packageItemName" to bind?.s("packageItemName").orEmpty())
            }
        }
        req.long("makeupArtistId")?.let { o["makeupArtistId"] = it.takeIf { id -> id > 0 } }
        // Paid on the channel (or on credit) → dispatch; an unpaid WeChat order waits for its payment.
        val next = if (o.s("payMethod") == "wechat" && o.s("paidAt").isEmpty()) "pending_payment" else "pending_dispatch"
        o.patch("status" to next, "verifyStatus" to "approved")
        db.addMessage(o.l("storeAId"), "订单已核验", "订单 ${o.s("orderNo")} 已核验通过。", o.id)
        val fulfill = when { o.s("serviceType") == "makeup" -> null; o.l("storeBId") > 0 -> "storeB"; else -> "photographer" }
        json("fulfillType" to fulfill, "storeANeedAssign" to false)
    }

    s.route("POST", "/api/orders/{id}/verify-reject") { req ->
        val o = req.order()
        if (o.s("status") != "pending_verify") fail(400, "订单不在待核验状态")
        val reason = req.required("reason", "请填写不通过的原因")
        if (reason.length > 200) fail(400, "原因不能超过 200 个字")
        o.patch("verifyStatus" to "rejected", "verifyRejectReason" to reason)
        req.db.addMessage(o.l("storeAId"), "订单核验不通过", "订单 ${o.s("orderNo")}：$reason", o.id)
        ok()
    }
}
