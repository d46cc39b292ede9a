// Part of the stand-in backend for tests and local runs, not the real server.
package com.pritarel.stub

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.serialization.json.JsonObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.random.Random

private val CHANNELS = listOf("douyin" to "抖音", "meituan" to "美团", "other" to "其他")

/** A PNG of the QR code for [text], [size] pixels square. */
fun qrPng(text: String, size: Int = 280): ByteArray {
    System.setProperty("java.awt.headless", "true")
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    val img = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until size) for (y in 0 until size) img.setRGB(x, y, if (m[x, y]) 0 else 0xFFFFFF)
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

/** The store QR code and the online-package bindings of the signed-in user's store (changes: owner only). */
fun registerOnlineConfigRoutes(s: StubServer) {
    s.route("GET", "/api/img/store-qr.png") { req -> Raw(qrPng(req.q("token") ?: fail(400, "缺少参数 token")), "image/png") }

    fun owner(req: Req) { if ("owner" !in req.user.list("aRoles")) fail(403, "仅店主可修改") }
    fun selfPkg(req: Req, id: Long?) = req.db.selfPackages.filter { it.l("storeAId") == req.storeAId }.need(id, "自营套餐")

    /** The binding fields of [e] (channel, name, price), checked; the self package's fields are copied in. */
    fun entry(e: JsonObject?, sp: Rec, status: String): Array<Pair<String, Any?>> {
        val r = fromJson(e) as? Rec ?: fail(400, "渠道套餐格式错误")
        if (CHANNELS.none { it.first == r.s("channel") }) fail(400, "请选择线上渠道")
        if (r.s("name").isBlank()) fail(400, "请填写线上套餐名")
        if ((r["price"] as? Number)?.toDouble()?.takeIf { it >= 0 } == null) fail(400, "线上售价不正确")
        if (status != "on" && status != "off") fail(400, "状态不正确")
        return arrayOf("channel" to r.s("channel"), "name" to r.s("name").trim(), "price" to r.d("price"), "status" to status,
            "storeAPackageId" to sp.id, "storeAPackageName" to sp.s("name"), "storeAPackageServiceType" to sp.s("serviceType"),
            "storeAPackagePrice" to sp.d("price"), "packageName" to "", "packageItemPrice" to null, "packagePrice" to null)
    }

    s.route("GET", "/api/store-a/online-config") { req ->
        val sid = req.storeAId
        json(
            "qrToken" to req.db.storesA.byId(sid)?.s("qrToken").orEmpty(),
            "packages" to req.db.onlineBindings.filter { it.l("storeAId") == sid },
            "selfPackages" to req.db.selfPackages.filter { it.l("storeAId") == sid }
                .map { it.pick("id", "name", "serviceType", "price", "status") },
            "channels" to CHANNELS.map { json("value" to it.first, "label" to it.second) },
        )
    }

    s.route("POST", "/api/store-a/online-config/qr-token") { req ->
        owner(req)
        val a = req.db.storesA.need(req.storeAId, "店铺")
        a["qrToken"] = "qr-a${a.id}-" + (1..8).map { "0123456789abcdef"[Random.nextInt(16)] }.joinToString("")
        json("qrToken" to a.s("qrToken"))
    }

    s.route("POST", "/api/store-a/online-packages/batch") { req ->
        owner(req)
        val sp = selfPkg(req, req.long("storeAPackageId"))
        val entries = req.arr("entries").orEmpty()
        if (entries.size !in 1..20) fail(400, "一次可绑定 1 到 20 个渠道套餐")
        val rows = entries.map { entry(it as? JsonObject, sp, req.str("status")) }
        rows.forEach { req.db.add(req.db.onlineBindings, "storeAId" to req.storeAId, *it) }
        ok()
    }

    s.route("PUT", "/api/store-a/online-packages/{id}") { req ->
        owner(req)
        val b = req.db.onlineBindings.filter { it.l("storeAId") == req.storeAId }.need(req.paramLong("id"), "绑定")
        b.patch(*entry(req.body, selfPkg(req, req.long("storeAPackageId")), req.str("status")))
        ok()
    }

    s.route("DELETE", "/api/store-a/online-packages/{id}") { req ->
        owner(req)
        req.db.onlineBindings.remove(req.db.onlineBindings.filter { it.l("storeAId") == req.storeAId }.need(req.paramLong("id"), "绑定"))
        ok()
    }
}
