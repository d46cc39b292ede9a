/*
 * Wraps ApiClient for login, password reset, store lookup and staff registration. Request bodies
 * are built with buildJsonObject. Login results are decoded into LoginResponse; calls whose reply
 * is only an ok flag return the raw JsonElement undecoded. ApiClient still attaches a bearer token
 * if Session holds one, and a failure reaches the caller as ApiException after ApiClient's toast.
 */
package com.pritarel.app.data.remote

import com.pritarel.app.core.ApiClient
import com.pritarel.app.core.decode
import com.pritarel.app.data.model.ListResponse
import com.pritarel.app.data.model.LoginResponse
import com.pritarel.app.data.model.StoreAOption
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 登录 / 注册（无需登录态）。 */
class AuthApi(private val api: ApiClient) {

    /**
     * Paths are relative; ApiClient prefixes AppConfig.BASE_URL to each one.
     */
    private companion object {
        const val SEND_CODE = "/api/auth/send-code"
        const val LOGIN = "/api/auth/login"
        const val LOGIN_PASSWORD = "/api/auth/login-password"
        const val RESET_PASSWORD = "/api/auth/reset-password"
        /**
         * A null kw is dropped by ApiClient, so no kw parameter is sent, while an empty string is
         * still sent as "kw=".
         */
        const val STORE_A_OPTIONS = "/api/auth/store-a-options"
        const val REGISTER_A = "/api/auth/register-a"
    }

    /** 发送短信验证码 → {ok} */
    suspend fun sendCode(phone: String): JsonElement =
        api.post(SEND_CODE, buildJsonObject { put("phone", phone) })

    /** 验证码登录（首次登录即建号） */
    suspend fun login(phone: String, code: String): LoginResponse =
        decode(api.post(LOGIN, buildJsonObject { put("phone", phone); put("code", code) }), LoginResponse.serializer())

    /** 密码登录 */
    suspend fun loginPassword(phone: String, password: String): LoginResponse =
        decode(
            api.post(LOGIN_PASSWORD, buildJsonObject { put("phone", phone); put("password", password) }),
            LoginResponse.serializer(),
        )

    /** 验证码重设密码 → {ok} */
    suspend fun resetPassword(phone: String, code: String, password: String): JsonElement =
        api.post(RESET_PASSWORD, buildJsonObject { put("phone", phone); put("code", code); put("password", password) })

    /** 店员注册可选的妆造店；kw 为空时不过滤 */
    suspend fun storeAOptions(kw: String? = null): ListResponse<StoreAOption> =
        decode(api.get(STORE_A_OPTIONS, mapOf("kw" to kw)), ListResponse.serializer(StoreAOption.serializer()))

    /** 店员注册申请：{phone, code, registerType, name, storeAId} → {ok} */
    suspend fun registerA(body: JsonObject): JsonElement = api.post(REGISTER_A, body)
}
