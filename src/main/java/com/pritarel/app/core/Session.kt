/*
 * Keeps the login state in a StateFlow and mirrors every change into the "session"
 * SharedPreferences file, which is read back once at construction. Every mutator builds a complete
 * State and goes through save, so memory and disk move together. The A-side identity is reconciled
 * against the user's aRoles on each login or refresh, so it is always one of those roles or empty.
 */
package com.pritarel.app.core

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** 登录会话：token、用户、店铺资料与当前 A 端身份，保存在 SharedPreferences 中跨重启保留。 */
class Session(context: Context) {

    /**
     * Immutable snapshot; user and profile stay raw JsonObject, and the role flags are derived
     * from them on every read.
     */
    data class State(
        val token: String = "",
        val user: JsonObject? = null,
        val profile: JsonObject? = null,
        val frozen: Boolean = false,
        val aIdentity: String = "",
    ) {
        /** 用户持有的 A 端身份（owner 店主 / cs 客服）。 */
        val aRoles: List<String>
            get() = (user?.get("aRoles") as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.content }
        /**
         * Any A-side role at all marks the user as "A", e.g. aRoles ["cs"] gives "A" and [] gives
         * "".
         */
        val role: String get() = if (aRoles.isNotEmpty()) "A" else ""
        val isStoreAOwner: Boolean get() = aIdentity == "owner"
        val isStoreACs: Boolean get() = aIdentity == "cs"
    }

    private val prefs: SharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE)
    /**
     * Loaded synchronously in the constructor, so the first state seen is the persisted one.
     */
    private val _state = MutableStateFlow(load())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Starts from a fresh State with an empty identity, so withUser picks the first role held,
     * e.g. ["cs","owner"] gives "cs".
     */
    fun setLogin(token: String, user: JsonObject?, profile: JsonObject?, frozen: Boolean) {
        save(State(token = token).withUser(user, profile, frozen, ""))
    }

    /** 用 me() 的结果刷新会话；user 为空时保留原用户。 */
    fun applyMe(user: JsonObject?, profile: JsonObject?, frozen: Boolean) {
        val s = _state.value
        save(s.withUser(user ?: s.user, profile, frozen, s.aIdentity))
    }

    /**
     * Saving default State writes an empty token and null strings; SharedPreferences treats a null
     * putString as a remove.
     */
    fun clearLogin() {
        save(State())
    }

    /** 同时持有店主与客服身份时在两者间切换；返回是否切换成功。 */
    fun switchAIdentity(): Boolean {
        val s = _state.value
        val next = if (s.isStoreAOwner) "cs" else "owner"
        if (next !in s.aRoles) return false
        save(s.copy(aIdentity = next))
        return true
    }

    /**
     * Roles are read from the new user before choosing. Example: identity "cs" with new roles
     * ["owner"] gives "owner"; no roles gives "".
     */
    private fun State.withUser(user: JsonObject?, profile: JsonObject?, frozen: Boolean, identity: String): State {
        val roles = copy(user = user).aRoles
        return copy(user = user, profile = profile, frozen = frozen,
            aIdentity = if (identity in roles) identity else roles.firstOrNull().orEmpty())
    }

    /**
     * The in-memory state is updated first; apply writes to disk asynchronously, so a crash right
     * after can lose the last change.
     */
    private fun save(s: State) {
        _state.update { s }
        prefs.edit()
            .putString("token", s.token)
            .putString("user", s.user?.toString())
            .putString("profile", s.profile?.toString())
            .putBoolean("frozen", s.frozen)
            .putString("aIdentity", s.aIdentity)
            .apply()
    }

    private fun load(): State {
        // Stored JSON that no longer parses as an object loads as null instead of failing startup.
        fun obj(key: String) = prefs.getString(key, null)?.let {
            runCatching { AppJson.instance.parseToJsonElement(it).jsonObject }.getOrNull()
        }
        return State(
            token = prefs.getString("token", "").orEmpty(),
            user = obj("user"),
            profile = obj("profile"),
            frozen = prefs.getBoolean("frozen", false),
            aIdentity = prefs.getString("aIdentity", "").orEmpty(),
        )
    }
}
