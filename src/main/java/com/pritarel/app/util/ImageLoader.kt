package com.pritarel.app.util

import android.util.Base64
import com.pritarel.app.core.AppConfig

/** 把后端给的图片地址转成 Coil 能加载的模型。 */
object ImageLoader {
    /**
     * 相对路径（"/api/img/…"）补上 AppConfig.BASE_URL；http(s) 原样返回；
     * "data:…;base64,…" 解码成 ByteArray（Coil 3.0 不认 data: 字符串）。
     */
    fun modelFor(url: String): Any {
        if (url.startsWith("data:")) {
            val comma = url.indexOf(',')
            if (comma < 0) return url
            return runCatching { Base64.decode(url.substring(comma + 1), Base64.DEFAULT) }.getOrElse { url }
        }
        return if (url.startsWith("/")) AppConfig.BASE_URL + url else url
    }
}
