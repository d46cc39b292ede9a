// Part of the stand-in backend for tests and local runs, not the real server.
package com.pritarel.stub

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

private val BEFORE_SHOOT = setOf("pending_verify", "pending_payment", "pending_dispatch", "pending_shoot")
private val MINUTE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/** The order {id} of the signed-in user's store; 404 otherwise. */
internal fun Req.order(): Rec =
    db.orders.firstOrNull { it.id == paramLong("id") && it.l("storeAId") == storeAId } ?: fail(404, "订单不存在")

/** A head-store direct order: a self package and no studio. */
private fun Rec.headStore(): Boolean = l("storeAPackageId") > 0 && l("storeBId") == 0L

/** A partner of the user's store with that profession; 400 otherwise. */
private fun Req.partner(id: Long?, profession: String): Rec = db.photographers.firstOrNull {
    it.id == id && it.l("partnerStoreAId") == storeAId && it.s("profession") == profession
} ?: fail(400, "请选择本店合作的" + if (profession == "makeup") "化妆师" else "摄影师")

/** Changes the order and writes the store's message about it. */
private fun Req.event(o: Rec, title: String, vararg fields: Pair<String, Any?>) {
    o.patch(*fields)
    db.addMessage(storeAId, title, "订单 ${o.s("orderNo")}（${o.s("customerName")}）$title。", o.id)
}

private fun Req.refund(): Rec =
    db.refunds.firstOrNull { it.id == paramLong("id") && it.l("storeAId") == storeAId } ?: fail(404, "退款申请不存在")

/** Order list and detail (/api/orders), the store's order actions, partners, review replies and refunds. */
fun registerOrderRoutes(s: StubServer) {
    s.route("GET", "/api/orders") { req ->
        var list = req.db.orders.filter { it.l("storeAId") == req.storeAId }
        req.q("status")?.let { st -> list = list.filter { it.s("status") == st } }
        if (req.q("tab") == "pending_verify") list = list.filter {
            it.s("status") == "pending_verify" && it.s("verifyStatus") in setOf("", "pending", "rejected")
        }
        if (req.q("order") == "desc") list = list.sortedWith(compareByDescending<Rec> { it.s("createdAt") }.thenByDescending { it.id })
        val drop = if (req.qBool("mobileCompact")) setOf("photos", "verifyEvidence") else setOf("photos")
        json("list" to list.map { o -> o.filterKeys { it !in drop } })
    }

    s.route("GET", "/api/orders/{id}") { req ->
        val o = req.order()
        val db = req.db
        val pkg = db.packages.byId(o.l("packageId")) ?: db.selfPackages.byId(o.l("storeAPackageId"))
        json("order" to o.filterKeys { it != "photos" }, "reviews" to db.reviews.filter { it.l("orderId") == o.id },
            "packageInfo" to pkg, "photographer" to db.photographers.byId(o.l("photographerId"))?.pick("name", "styles"),
            "storeB" to db.storesB.byId(o.l("storeBId"))?.pick("name"), "photos" to o.list("photos"))
    }

    s.route("POST", "/api/store-a/orders/{id}/pay") { req ->
        val o = req.order()
        if (o.s("status") != "pending_payment") fail(400, "订单不是待付款状态")
        req.event(o, "已确认收款", "status" to "pending_dispatch", "paidAt" to req.db.now())
        req.db.addBill(o)
        ok()
    }

    s.route("PUT", "/api/store-a/orders/{id}") { req ->
        val o = req.order()
        if (o.s("status") !in BEFORE_SHOOT) fail(400, "拍摄开始后不能修改订单")
        val makeup = req.required("makeupTime", "请选择化妆时间")
        if (!PHONE.matches(req.str("customerPhone").trim())) fail(400, "请输入正确的顾客手机号")
        req.long("packageId")?.let { id ->
            val p = req.db.packages.firstOrNull { it.id == id && it.l("storeBId") == o.l("storeBId") } ?: fail(400, "套餐不存在")
            o.patch("packageId" to id, "packageName" to p.s("name"), "packageItemId" to null, "packageItemName" to "")
        }
        req.long("packageItemId")?.let { id ->
            val item = req.db.packages.byId(o.l("packageId"))?.recs("items")?.byId(id) ?: fail(400, "套餐内容不存在")
            o.patch("packageItemId" to id, "packageItemName" to item.s("name"))
        }
        // 仅拍摄的订单：拍摄时间为化妆后 1 小时
        if (o.s("serviceType") == "photography") runCatching {
            o["shootTime"] = LocalDateTime.parse(makeup, MINUTE).plusHours(1).format(MINUTE)
        }
        req.event(o, "订单已修改", "makeupTime" to makeup, "customerName" to req.str("customerName").trim(),
            "customerPhone" to req.str("customerPhone").trim(), "remark" to req.str("remark").trim(),
            "expireAt" to req.str("expireAt"))
        ok()
    }

    s.route("POST", "/api/store-a/orders/{id}/cancel") { req ->
        val o = req.order()
        if (o.s("status") !in BEFORE_SHOOT) fail(400, "拍摄开始后不能取消订单")
        req.event(o, "订单已取消", "status" to "cancelled")
        ok()
    }

    s.route("POST", "/api/store-a/orders/{id}/unverify") { req ->
        val o = req.order()
        if (o.s("status") != "pending_dispatch" || o.s("verifyStatus") != "approved") fail(400, "当前订单不可撤回核验")
        val reason = req.required("reason", "请填写撤回原因")
        req.event(o, "核验已撤回", "status" to "pending_verify", "verifyStatus" to "", "unverifyReason" to reason)
        ok()
    }

    s.route("POST", "/api/store-a/orders/{id}/dispatch") { req ->
        val o = req.order()
        if (!o.headStore() || o.s("status") !in setOf("pending_dispatch", "pending_shoot", "arrived")) fail(400, "当前订单不可派单")
        val p = req.partner(req.long("photographerId"), "photographer")
        if (p.s("role") != "resident") fail(400, "请选择驻店摄影师")
        val st = if (o.s("status") == "pending_dispatch") "pending_shoot" else o.s("status")
        req.event(o, "已派单给${p.s("name")}", "photographerId" to p.id, "status" to st)
        ok()
    }

    s.route("POST", "/api/store-a/orders/{id}/dispatch-makeup") { req ->
        val o = req.order()
        if (o.s("status") !in setOf("pending_dispatch", "pending_shoot", "arrived", "shooting")) fail(400, "当前订单不可指派化妆师")
        val id = req.long("makeupArtistId")
        if (id == null) req.event(o, "已取消指派化妆师", "makeupArtistId" to null)
        else req.event(o, "已指派化妆师${req.partner(id, "makeup").s("name")}", "makeupArtistId" to id)
        ok()
    }

    s.route("POST", "/api/store-a/orders/{id}/complete-service") { req ->
        val o = req.order()
        if (!o.headStore() || o.s("status") !in setOf("pending_shoot", "pending_select", "pending_retouch")) fail(400, "当前订单不可完成服务")
        req.event(o, "服务已完成，待顾客评价", "status" to "completed")
        ok()
    }

    s.route("POST", "/api/store-a/orders/{id}/reshoot") { req ->
        val o = req.order()
        if (o.s("status") !in setOf("pending_select", "pending_retouch")) fail(400, "当前订单不可申请重拍")
        if (o.s("reshootStatus") == "pending") fail(400, "已提交重拍申请，请等待摄影店处理")
        req.event(o, "已申请重拍", "reshootStatus" to "pending", "reshootReason" to req.str("reason").trim())
        ok()
    }

    s.route("POST", "/api/store-a/reviews/{id}/reply") { req ->
        val r = req.db.reviews.firstOrNull { it.id == req.paramLong("id") && it.l("storeAId") == req.storeAId } ?: fail(404, "评价不存在")
        if (r.s("reply").isNotEmpty()) fail(400, "该评价已回复")
        r["reply"] = req.required("content", "请填写回复内容")
        ok()
    }

    s.route("GET", "/api/store-a/refunds") { req ->
        json("list" to req.db.refunds.filter { it.l("storeAId") == req.storeAId }.sortedByDescending { it.id }.map {
            it.pick("id", "orderNo", "status", "amount", "reason", "shootTime", "customerName", "customerPhone",
                "packageName", "storeBId", "storeBName")
        })
    }

    // pending → a_approved (the studio decides last) or approved (no studio); a_approved without a studio → approved
    s.route("POST", "/api/store-a/refunds/{id}/approve") { req ->
        val r = req.refund()
        val noStudio = r.l("storeBId") == 0L
        if (r.s("status") != "pending" && !(noStudio && r.s("status") == "a_approved")) fail(400, "该退款申请已处理")
        r["status"] = if (noStudio) "approved" else "a_approved"
        val o = req.db.orders.byId(r.l("orderId"))
        if (o != null) {
            if (noStudio) req.event(o, "退款已同意，订单已取消", "status" to "cancelled")
            else req.event(o, "退款已同意，待摄影店审核")
        }
        ok()
    }

    s.route("POST", "/api/store-a/refunds/{id}/reject") { req ->
        val r = req.refund()
        if (r.s("status") != "pending") fail(400, "该退款申请已处理")
        r.patch("status" to "rejected", "rejectReason" to req.required("reason", "请填写拒绝原因"))
        req.db.orders.byId(r.l("orderId"))?.let { req.event(it, "退款已拒绝") }
        ok()
    }

}
