/*
 * Holds the backend base URL, with trailing slashes trimmed so that request paths starting with
 * '/' join cleanly.
 */
package com.pritarel.app.core

import com.pritarel.app.BuildConfig

/**
 * 运行配置：后端地址默认取 BuildConfig，可由启动参数（系统属性 pritarel.baseUrl）或测试改写。
 */
object AppConfig {
    @Volatile
    var BASE_URL: String = (System.getProperty("pritarel.baseUrl") ?: BuildConfig.BASE_URL).trimEnd('/')
}
