package com.pritarel.app.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** 会话用户：aRoles 为 ["owner"] / ["cs"] / []。 */
@Serializable
data class UserDto(
    val id: Long = 0,
    val phone: String = "",
    val name: String = "",
    val aRoles: List<String> = emptyList(),
    val storeAId: Long = 0,
)

/** me()：profile 为所属妆造店资料对象或 null；frozen 可能是 bool 或 0/1。 */
@Serializable
data class MeResponse(
    val user: UserDto = UserDto(),
    val profile: JsonElement? = null,
    val frozen: JsonElement? = null,
)

/** 登录结果：与 me() 同形，另带 token。 */
@Serializable
data class LoginResponse(
    val token: String = "",
    val user: UserDto = UserDto(),
    val profile: JsonElement? = null,
    val frozen: JsonElement? = null,
)

/** 店员注册时可选的妆造店。 */
@Serializable
data class StoreAOption(
    val id: Long = 0,
    val name: String = "",
    val address: String = "",
)

/** 消息中心条目：orderId 为 0 表示不关联订单。 */
@Serializable
data class MessageItem(
    val id: Long = 0,
    val title: String = "",
    val content: String = "",
    val orderId: Long = 0,
    val createdAt: String = "",
)

/** 协议正文。 */
@Serializable
data class AgreementResponse(
    val title: String = "",
    val content: String = "",
)
