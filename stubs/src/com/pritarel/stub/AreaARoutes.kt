// Part of the stand-in backend for tests and local runs, not the real server.
package com.pritarel.stub

/** The signed-in user's store A; 403 when the user has none. */
private fun Req.store(): Rec = db.storesA.byId(storeAId) ?: fail(403, "尚未开通店铺")

/** {profile} of the signed-in user's store (null when none). */
private fun Req.profile() = json("profile" to db.profileJson(storeAId))

/** Store profile, registration, licence recognition, staff applications and home notices (area A). */
fun registerAreaARoutes(s: StubServer) {
    s.route("GET", "/api/store-a/profile") { req -> req.profile() }

    // A new business licence sends the store back to review.
    s.route("PUT", "/api/store-a/profile") { req ->
        val store = req.store()
        val name = req.required("name", "请输入店铺名称")
        if (!PHONE.matches(req.str("contactPhone"))) fail(400, "请输入正确的联系电话")
        val licence = req.str("businessLicense")
        if (licence.isNotEmpty() && licence != store.s("businessLicense")) store.patch("licenseStatus" to "pending", "licenseRejectReason" to "")
        store.patch("name" to name, "contactName" to req.str("contactName"), "contactPhone" to req.str("contactPhone"),
            "address" to req.str("address"), "avatar" to req.str("avatar"), "businessLicense" to licence,
            "locationName" to req.str("locationName"))
        req.double("lat")?.let { store["lat"] = it }
        req.double("lng")?.let { store["lng"] = it }
        req.profile()
    }

    // An owner's store: it waits for the platform's review; the user becomes its owner.
    s.route("POST", "/api/store-a/register") { req ->
        val u = req.user
        if (u.l("storeAId") > 0) fail(400, "您已有店铺")
        val name = req.required("name", "请输入店铺名称")
        if (req.db.storesA.any { it.s("name") == name }) fail(400, "店名已被使用")
        val photos = fromJson(req.arr("storePhotos")) as? List<*> ?: emptyList<Any>()
        if (photos.size !in 1..6) fail(400, "请上传 1–6 张店铺照片")
        listOf("businessLicense" to "请上传营业执照", "legalPerson" to "缺少法人信息", "creditCode" to "缺少统一社会信用代码",
            "idCardFront" to "请上传法人身份证人像面", "idCardBack" to "请上传法人身份证国徽面").forEach { (k, m) -> req.required(k, m) }
        val store = req.db.add(req.db.storesA, "name" to name, "createdAt" to req.db.now(), "licenseStatus" to "pending",
            "licenseRejectReason" to "", "homeCover" to "", "cdEnabled" to true, "storePhotos" to photos)
        listOf("contactName", "contactPhone", "address", "avatar", "businessLicense", "locationName", "legalPerson", "creditCode",
            "licenseExpiry", "businessScope", "idCardFront", "idCardBack").forEach { store[it] = req.str(it) }
        store.patch("lat" to req.double("lat"), "lng" to req.double("lng"), "qrToken" to "qr-a${store.id}")
        u.patch("aRoles" to mutableListOf("owner"), "storeAId" to store.id)
        req.profile()
    }

    // Licence recognition: a plain stand-in, as no served package reads a licence. It answers the fields
    // in db.ocrLicense (empty unless a test seeds them), so the app shows "not recognised" by default.
    s.route("POST", "/api/store-a/ocr-license") { req ->
        req.required("image", "请上传营业执照")
        json(*listOf("legalPerson", "creditCode", "validPeriod", "businessScope").map { it to req.db.ocrLicense[it] }.toTypedArray())
    }

    s.route("GET", "/api/store-a/staff") { req ->
        val list = req.db.staffApplications.filter { it.l("storeAId") == req.storeAId }
            .sortedWith(compareByDescending<Rec> { it.s("createdAt") }.thenByDescending { it.id })
        json("list" to list.map { it.pick("id", "name", "phone", "status", "createdAt") })
    }

    // Approving makes the applicant the store's customer service (a new account when the phone has none).
    s.route("POST", "/api/store-a/staff/{id}/approve") { req ->
        val app = staffApplication(req)
        val u = req.db.userByPhone(app.s("phone")) ?: req.db.addUser(app.s("phone"), app.s("name"), emptyList(), 0L)
        @Suppress("UNCHECKED_CAST") val roles = u.list("aRoles") as MutableList<Any?>
        if ("cs" !in roles) roles += "cs"
        u["storeAId"] = req.storeAId
        app["status"] = "approved"
        ok()
    }

    s.route("POST", "/api/store-a/staff/{id}/reject") { req ->
        staffApplication(req)["status"] = "rejected"
        ok()
    }

    // Home notices of the user's store; a notice the user closed stays closed.
    s.route("GET", "/api/store-a/notices") { req ->
        val list = req.db.notices.filter { it.l("storeAId") == req.storeAId && req.user.id !in it.list("closedBy") }
        json("list" to list.map { it.pick("id", "title", "content", "createdAt") })
    }

    s.route("POST", "/api/store-a/notices/{id}/close") { req ->
        val n = req.db.notices.filter { it.l("storeAId") == req.storeAId }.need(req.paramLong("id"), "通知")
        if (req.user.id !in n.list("closedBy")) n.list("closedBy") += req.user.id
        ok()
    }
}

/** A pending staff application of the signed-in user's store, by the path id. */
private fun staffApplication(req: Req): Rec {
    val app = req.db.staffApplications.filter { it.l("storeAId") == req.storeAId }.need(req.paramLong("id"), "申请")
    if (app.s("status") != "pending") fail(400, "该申请已处理")
    return app
}
