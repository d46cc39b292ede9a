// Part of the stand-in backend for tests and local runs, not the real server.
package com.pritarel.stub

private val AGREEMENTS = mapOf(
    "user" to ("用户协议" to "欢迎使用本应用。您在使用门店工作台时，应如实填写店铺与订单信息，妥善保管账号密码，" +
        "不得利用本应用从事违法活动。我们可能根据业务需要更新本协议，更新后继续使用即视为同意。"),
    "privacy" to ("隐私政策" to "我们仅为提供服务收集必要的信息，包括手机号、店铺资料和订单中的顾客联系方式。" +
        "这些信息只用于订单履约与账号安全，不会出售给第三方。您可以随时联系客服查询、更正或删除个人信息。"),
)

/** Session paths under /api/common/ (token needed). */
fun registerCommonRoutes(s: StubServer) {
    s.route("GET", "/api/common/me") { req -> req.db.meJson(req.user) }

    s.route("GET", "/api/common/messages") { req ->
        val sid = req.storeAId
        val list = req.db.messages.filter { sid > 0 && it.l("storeAId") == sid }.sortedWith(
            compareByDescending<Rec> { it.s("createdAt") }.thenByDescending { it.id })
        json("list" to list.map { it.pick("id", "title", "content", "orderId", "createdAt") })
    }

    s.route("POST", "/api/common/feedback") { req ->
        val content = req.required("content", "请填写反馈内容")
        req.db.add(req.db.feedbacks, "userId" to req.user.id, "content" to content, "createdAt" to req.db.now())
        ok()
    }

    s.route("GET", "/api/common/agreement") { req ->
        val (title, content) = AGREEMENTS[req.q("kind")] ?: fail(404, "协议不存在")
        json("title" to title, "content" to content)
    }
}
