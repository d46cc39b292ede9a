/*
 * Wraps ApiClient for endpoints shared by all clients: the current user, messages, feedback and
 * agreement text. Typed replies are decoded through AppJson; feedback returns the raw JsonElement.
 * me() leaves profile and frozen as JsonElement, to be read through the MeHelpers extensions.
 */
package com.pritarel.app.data.remote

import com.pritarel.app.core.ApiClient
import com.pritarel.app.core.decode
import com.pritarel.app.data.model.AgreementResponse
import com.pritarel.app.data.model.ListResponse
import com.pritarel.app.data.model.MeResponse
import com.pritarel.app.data.model.MessageItem
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 各端通用：当前用户、消息、反馈、协议。 */
class CommonApi(private val api: ApiClient) {

    /**
     * Relative paths; ApiClient adds the base URL and the session token.
     */
    private companion object {
        const val ME = "/api/common/me"
        const val MESSAGES = "/api/common/messages"
        const val FEEDBACK = "/api/common/feedback"
        const val AGREEMENT = "/api/common/agreement"
    }

    /** 当前用户、所属店资料、冻结状态 */
    suspend fun me(): MeResponse = decode(api.get(ME), MeResponse.serializer())

    /** 消息列表（新的在前） */
    suspend fun messages(): ListResponse<MessageItem> =
        decode(api.get(MESSAGES), ListResponse.serializer(MessageItem.serializer()))

    /** 提交意见反馈 → {ok} */
    suspend fun feedback(content: String): JsonElement =
        api.post(FEEDBACK, buildJsonObject { put("content", content) })

    /** 协议正文；kind：user / privacy */
    suspend fun agreement(kind: String): AgreementResponse =
        decode(api.get(AGREEMENT, mapOf("kind" to kind)), AgreementResponse.serializer())
}
