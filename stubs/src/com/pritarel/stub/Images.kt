// Part of the stand-in backend for tests and local runs, not the real server.
package com.pritarel.stub

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

private val pngCache = ConcurrentHashMap<String, ByteArray>()

/** A small solid-colour PNG ([rgb] like 0xC8A27C), for seed covers, avatars and logos. */
fun solidPng(rgb: Int, width: Int = 96, height: Int = 96): ByteArray = pngCache.getOrPut("$rgb/$width/$height") {
    System.setProperty("java.awt.headless", "true")
    val img = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.color = Color(rgb)
    g.fillRect(0, 0, width, height)
    g.dispose()
    ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

/** Stores a solid-colour PNG in [this] Db and returns its "/api/img/…" path. */
fun Db.seedImage(rgb: Int, width: Int = 96, height: Int = 96): String = storeImageBytes(solidPng(rgb, width, height), "png")

/** GET /api/img/{name}: the stored bytes with their Content-Type; 404 when unknown. */
fun registerImageRoutes(s: StubServer) {
    s.route("GET", "/api/img/{name}") { req ->
        val img = req.db.image(req.param("name")) ?: fail(404, "图片不存在")
        Raw(img.second, img.first)
    }
}
