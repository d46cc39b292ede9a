// Part of the stand-in backend for tests and local runs, not the real server.
package com.pritarel.stub

import kotlin.math.hypot

internal fun roleText(role: String) = if (role == "resident") "驻店" else "兼职"

/** Photo-studio cooperations, the studio catalogue, and the store's makeup artists / photographers. */
fun registerCooperationRoutes(s: StubServer) {
    // ---- photo studios ----
    s.route("GET", "/api/catalog/stores") { req ->
        val a = req.db.storesA.byId(req.storeAId)
        val list = if (req.qBool("nearby") && a != null)
            req.db.storesB.sortedBy { hypot(it.d("lat") - a.d("lat"), it.d("lng") - a.d("lng")) } else req.db.storesB
        // Every store B is a photo studio, so photoOnly keeps them all.
        json("list" to list.map { it.pick("id", "name", "logo", "address", "phone", "contactName", "intro", "rating", "reviewCount") })
    }

    s.route("GET", "/api/catalog/stores/{id}") { req ->
        val b = req.db.storesB.need(req.paramLong("id"), "摄影店")
        json(
            "store" to b.pick("name", "logo", "address", "locationName", "lat", "lng", "intro", "phone", "serviceWechat", "contactName"),
            "packages" to req.db.packages.filter { it.l("storeBId") == b.id && it.s("status") == "on" },
            "reviews" to req.db.reviews.filter { it.l("storeBId") == b.id && it.s("targetType") in setOf("B", "C") }
                .map { it.pick("id", "targetType", "stars", "subRatings", "content", "images", "reply", "customerName",
                    "photographerName", "packageName", "createdAt") },
        )
    }

    // ---- cooperations of the signed-in user's store ----
    fun coops(req: Req) = req.db.cooperations.filter { it.l("storeAId") == req.storeAId }

    s.route("GET", "/api/store-a/cooperations") { req ->
        json("list" to coops(req).map { it.pick("id", "storeBId", "storeBName", "storeBLogo", "status", "chargeMode") })
    }

    s.route("POST", "/api/store-a/cooperations") { req ->
        val b = req.db.storesB.need(req.long("storeBId"), "摄影店")
        if (coops(req).any { it.l("storeBId") == b.id && it.s("status") != "rejected" }) fail(400, "已申请过与该摄影店的合作")
        req.db.add(req.db.cooperations, "storeAId" to req.storeAId, "storeBId" to b.id, "storeBName" to b.s("name"),
            "storeBLogo" to b.s("logo"), "status" to "pending", "chargeMode" to "wechat", "createdAt" to req.db.now())
        ok()
    }

    s.route("DELETE", "/api/store-a/cooperations/{id}") { req ->
        req.db.cooperations.remove(coops(req).need(req.paramLong("id"), "合作记录"))
        ok()
    }

    // ---- makeup artists / photographers ----
    fun invites(req: Req) = req.db.partnerInvites.filter { it.l("storeAId") == req.storeAId }
    fun partner(req: Req) = req.db.photographers.filter { it.l("partnerStoreAId") == req.storeAId }.need(req.paramLong("id"), "合作人员")

    s.route("GET", "/api/store-a/photographer-catalog") { req ->
        val kw = req.q("keyword")?.trim().orEmpty()
        val invited = invites(req).filter { it.s("status") == "pending" }.map { it.l("photographerId") }.toSet()
        val list = req.db.photographers.filter {
            it.s("profession") == req.q("profession") && it.l("partnerStoreAId") != req.storeAId && it.id !in invited &&
                (kw.isEmpty() || it.s("name").contains(kw) || it.s("styles").contains(kw))
        }
        json("list" to list.map {
            // A partner of another store counts as full.
            it.pick("id", "avatar", "name", "styles", "onDuty", "orderCount", "avgRating") + json(
                "professionText" to if (it.s("profession") == "makeup") "化妆师" else "摄影师",
                "canInvite" to (it.l("partnerStoreAId") == 0L))
        })
    }

    fun invite(req: Req, phone: String, person: Rec?) {
        if (person != null && person.l("partnerStoreAId") == req.storeAId) fail(400, "对方已是本店合作伙伴")
        if (invites(req).any { it.s("status") == "pending" && it.s("photographerPhone") == phone }) fail(400, "已邀请，等待对方确认")
        req.db.add(req.db.partnerInvites, "storeAId" to req.storeAId, "photographerId" to (person?.id ?: 0L),
            "avatar" to person?.s("avatar").orEmpty(), "photographerName" to person?.s("name").orEmpty(),
            "photographerPhone" to phone, "role" to "parttime", "roleText" to roleText("parttime"), "status" to "pending",
            "createdAt" to req.db.now())
    }

    s.route("POST", "/api/store-a/photographer-catalog/{id}/invite") { req ->
        val p = req.db.photographers.need(req.paramLong("id"), "化妆师/摄影师")
        invite(req, p.s("phone"), p)
    }

    s.route("GET", "/api/store-a/partner-photographers") { req ->
        val mine = req.db.photographers.filter { it.l("partnerStoreAId") == req.storeAId }
        json(
            "list" to mine.filter { it.s("profession") == (req.q("profession") ?: "photographer") }.map {
                it.pick("id", "avatar", "name", "phone", "role", "idle", "todayCount", "orderCount", "avgRating") +
                    json("roleText" to roleText(it.s("role")))
            },
            "counts" to json("makeup" to mine.count { it.s("profession") == "makeup" },
                "photographer" to mine.count { it.s("profession") == "photographer" }),
            "maxStores" to 3,
        )
    }

    s.route("POST", "/api/store-a/partner-photographers") { req ->
        val phone = req.str("phone").trim()
        if (!PHONE.matches(phone)) fail(400, "手机号格式不正确")
        invite(req, phone, req.db.photographers.firstOrNull { it.s("phone") == phone })
    }

    s.route("PUT", "/api/store-a/partner-photographers/{id}") { req ->
        val role = req.str("role").takeIf { it == "resident" || it == "parttime" } ?: fail(400, "身份不正确")
        partner(req).patch("role" to role)
        ok()
    }

    s.route("DELETE", "/api/store-a/partner-photographers/{id}") { req ->
        partner(req).patch("partnerStoreAId" to 0L)
        ok()
    }

    s.route("GET", "/api/store-a/photographer-applications") { req ->
        json("list" to req.db.partnerApplications.filter { it.l("storeAId") == req.storeAId }.map {
            it.pick("id", "photographerAvatar", "photographerName", "photographerPhone", "applyRole", "status")
        })
    }

    s.route("POST", "/api/store-a/photographer-applications/{id}/review") { req ->
        val a = req.db.partnerApplications.filter { it.l("storeAId") == req.storeAId }.need(req.paramLong("id"), "申请")
        if (a.s("status") != "pending") fail(400, "该申请已处理")
        val approve = req.bool("approve") ?: fail(400, "缺少参数 approve")
        a.patch("status" to if (approve) "accepted" else "rejected")
        if (approve) req.db.photographers.byId(a.l("photographerId"))
            ?.patch("partnerStoreAId" to req.storeAId, "role" to a.s("applyRole"))
        ok()
    }

    s.route("GET", "/api/store-a/photographer-invites") { req ->
        json("list" to invites(req).reversed().map {
            it.pick("id", "avatar", "photographerName", "photographerPhone", "roleText", "status")
        })
    }

    s.route("DELETE", "/api/store-a/photographer-invites/{id}") { req ->
        val iv = invites(req).need(req.paramLong("id"), "邀请")
        if (iv.s("status") != "pending") fail(400, "该邀请已处理")
        iv.patch("status" to "cancelled")
        ok()
    }
}
