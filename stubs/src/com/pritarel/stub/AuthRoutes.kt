// Part of the stand-in backend for tests and local runs, not the real server.
package com.pritarel.stub

/** {token, user, profile, frozen} for a new session of [u]. */
private fun loginJson(db: Db, u: Rec) =
    json("token" to db.issueToken(u), "user" to db.userJson(u), "profile" to db.profileJson(u.l("storeAId")), "frozen" to u.b("frozen"))

/** A phone number from the body; 400 when it is not 11 digits starting with 1. */
private fun Req.phone(): String = str("phone").trim().also { if (!PHONE.matches(it)) fail(400, "请输入正确的手机号") }

/** A valid SMS code for [phone] from the body; 400 otherwise. */
private fun Req.checkCode(phone: String) {
    if (!db.checkCode(phone, str("code").trim())) fail(400, "验证码错误或已过期")
}

/** Session paths under /api/auth/ (no token needed). */
fun registerAuthRoutes(s: StubServer) {
    s.route("POST", "/api/auth/send-code") { req ->
        req.db.sendCode(req.phone())
        ok()
    }

    // Sign-in by SMS code; a first sign-in creates the account without a store-A identity.
    s.route("POST", "/api/auth/login") { req ->
        val phone = req.phone()
        req.checkCode(phone)
        val u = req.db.userByPhone(phone) ?: req.db.addUser(phone, "用户" + phone.takeLast(4), emptyList(), 0L)
        loginJson(req.db, u)
    }

    s.route("POST", "/api/auth/login-password") { req ->
        val u = req.db.userByPhone(req.str("phone").trim())
        if (u == null || u.s("_password").isEmpty() || u.s("_password") != req.str("password")) fail(400, "手机号或密码错误")
        loginJson(req.db, u)
    }

    s.route("POST", "/api/auth/reset-password") { req ->
        val phone = req.phone()
        req.checkCode(phone)
        val password = req.str("password")
        if (password.length < 6) fail(400, "密码至少 6 位")
        val u = req.db.userByPhone(phone) ?: fail(400, "该手机号尚未注册")
        u["_password"] = password
        ok()
    }

    s.route("GET", "/api/auth/store-a-options") { req ->
        val kw = req.q("kw")?.trim().orEmpty()
        val list = req.db.storesA.filter {
            it.s("licenseStatus") == "approved" && (kw.isEmpty() || it.s("name").contains(kw) || it.s("address").contains(kw))
        }
        json("list" to list.map { it.pick("id", "name", "address") })
    }

    // A staff (customer-service) application for a store; the owner approves it under staff management.
    s.route("POST", "/api/auth/register-a") { req ->
        val phone = req.phone()
        req.checkCode(phone)
        val name = req.required("name", "请填写姓名")
        val store = req.db.storesA.need(req.long("storeAId"), "店铺")
        if (req.db.staffApplications.any { it.s("phone") == phone && it.l("storeAId") == store.id && it.s("status") == "pending" })
            fail(400, "已提交申请，请等待店主审核")
        req.db.add(req.db.staffApplications, "storeAId" to store.id, "name" to name, "phone" to phone,
            "registerType" to req.str("registerType").ifEmpty { "staff" }, "status" to "pending", "createdAt" to req.db.now())
        ok()
    }
}
