package com.pritarel.app.data.model

import kotlinx.serialization.json.JsonObject

/** 与 [profileObject] 相同，函数形式。 */
fun getProfileObject(r: MeResponse): JsonObject? = r.profile as? JsonObject

/** 与 [frozenBool] 相同，函数形式。 */
fun getFrozenBool(r: MeResponse): Boolean = frozenOf(r.frozen)
