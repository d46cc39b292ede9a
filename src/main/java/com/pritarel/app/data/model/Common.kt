package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 只含 list 的列表响应：{list: [...]} */
@Serializable
data class ListResponse<T>(
    val list: List<T> = emptyList(),
)
