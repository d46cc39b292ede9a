/*
 * Backs the store owner's "mine" page and publishes everything it shows through one UiState
 * StateFlow. loadProfile fills the profile, and openEdit copies it into an EditForm. updateForm
 * and the map picker change that form, and save checks it, posts it and then calls refreshMe so
 * the session and profile match the server. Call loadProfile first, because openEdit with no
 * profile starts a blank form. The voice switch, logout and identity switch hand off to VoiceWatch
 * and the session.
 */
package com.pritarel.app.ui.mine

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.AppJson
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.StoreAProfile
import com.pritarel.app.data.model.UserDto
import com.pritarel.app.data.model.frozenBool
import com.pritarel.app.data.model.profileObject
import com.pritarel.app.data.remote.StoreAApi
import com.pritarel.app.ui.mappicker.MapPickHub
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.voice.VoiceWatch

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * MineViewModel：我的页。
 *
 * 拉取店铺资料；编辑资料（店名 / 联系人 / 电话 / 地址 / 营业执照 / 地图坐标），保存后同步刷新 me。
 *
 * 另含语音通知开关、登出与切身份。
 */
class MineViewModel : ViewModel() {

    private val storeAApi = ServiceLocator.storeAApi
    private val commonApi = ServiceLocator.commonApi
    private val session = ServiceLocator.session

    /**
     * Working copy of the editable profile fields; a blank string or null coordinate means the
     * profile had no value.
     */
    data class EditForm(
        val name: String = "",
        val contactName: String = "",
        val contactPhone: String = "",
        val address: String = "",
        val avatar: String = "",
        val businessLicense: String = "",
        val locationName: String = "",
        val lat: Double? = null,
        val lng: Double? = null
    )

    data class UiState(
        val profile: StoreAProfile? = null,
        val cdEnabled: Boolean = true,
        val editing: Boolean = false,
        val form: EditForm = EditForm(),
        val saving: Boolean = false,
        /** 是否店主视图：取自会话的 isStoreAOwner。 */
        val isOwner: Boolean = true,
        // 语音通知开关，默认取 VoiceWatch 当前设置。
        val voiceOn: Boolean = VoiceWatch.isEnabled(VoiceWatch.Mode.STORE_A),
        // 拉取店铺资料期间为 true。
        val loading: Boolean = true
    )

    /**
     * Every change goes through update with copy, so each reader sees a whole UiState.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    fun loadProfile() {
        /**
         * Set before the launch so the placeholder shows at once rather than after the request
         * starts.
         */
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            try {
                val resp = storeAApi.my()
                // A response with a null profile still clears loading and leaves cdEnabled at
                // true.
                _state.update {
                    it.copy(
                        profile = resp.profile,
                        cdEnabled = resp.profile?.cdEnabled ?: true,
                        isOwner = session.state.value.isStoreAOwner,
                        // 设置页也能改这个开关，回到本页时重读
                        voiceOn = VoiceWatch.isEnabled(VoiceWatch.Mode.STORE_A),
                        loading = false
                    )
                }
            } catch (e: Exception) {
                // 拉取失败也要撤掉 loading，避免页面永远停在占位
                _state.update { it.copy(loading = false) }
            }
        }
    }

    fun openEdit() {
        // The profile is read once. When nothing has loaded yet, every text field becomes "" and
        // lat/lng become null.
        val p = _state.value.profile
        _state.update {
            it.copy(
                editing = true,
                form = EditForm(
                    name = p?.name ?: "",
                    contactName = p?.contactName ?: "",
                    contactPhone = p?.contactPhone ?: "",
                    address = p?.address ?: "",
                    avatar = p?.avatar ?: "",
                    businessLicense = p?.businessLicense ?: "",
                    locationName = p?.locationName ?: "",
                    lat = p?.lat,
                    lng = p?.lng
                )
            )
        }
    }

    fun closeEdit() {
        // The form is kept, but the next openEdit overwrites it from the profile, so unsaved edits
        // are dropped.
        _state.update { it.copy(editing = false) }
    }

    fun updateForm(transform: (EditForm) -> EditForm) {
        // update may run the lambda again if another write races it, so transform should only
        // build a new form.
        _state.update { it.copy(form = transform(it.form)) }
    }

    /**
     * 拉起统一地图选点页，以当前表单的坐标 / 地点名 / 地址作为初始值；
     * 命中结果把 address / locationName / (lat,lng) 回填表单，返回地址为空时保留原地址。
     */
    fun launchLocationPicker() {
        // This snapshot only seeds the picker; the result callback reads the form as it is when
        // the pick arrives.
        val current = _state.value.form
        // Registered before the push so the result has a receiver. A null pick, such as a cancel,
        // leaves the form alone, and a blank picked address keeps the old one, so "" leaves "No. 5
        // Road" in place.
        MapPickHub.setOnResult { picked ->
            if (picked != null) {
                _state.update {
                    it.copy(
                        form = it.form.copy(
                            address = picked.address.ifBlank { it.form.address },
                            locationName = picked.name,
                            lat = picked.lat,
                            lng = picked.lng
                        )
                    )
                }
            }
        }
        ServiceLocator.navigator.push(
            Route.LocationPicker(
                MapPickHub.initialJson(
                    current.lat, current.lng,
                    current.locationName, current.address
                )
            )
        )
    }

    fun save() {
        val f = _state.value.form
        // Trimmed, so a name of only spaces is rejected.
        if (f.name.trim().isEmpty()) {
            AppEvents.toast("请输入店铺名称")
            return
        }
        // Matched as typed: exactly 11 digits with a leading 1, so "13800000000" passes and "
        // 13800000000" fails.
        if (!Regex("^1\\d{10}$").matches(f.contactPhone)) {
            AppEvents.toast("请输入正确的联系电话")
            return
        }
        // Checked after validation so a repeat tap during a request sends nothing; invalid input
        // still toasts each time.
        if (_state.value.saving) return
        _state.update { it.copy(saving = true) }

        viewModelScope.launch {
            try {
                // Only name, contact name, phone and address are trimmed; the other fields are
                // sent as stored.
                val payload = StoreAApi.buildProfilePayload(
                    f.name.trim(),
                    f.contactName.trim(),
                    f.contactPhone.trim(),
                    f.address.trim(),
                    f.avatar,
                    f.businessLicense,
                    f.locationName,
                    f.lat,
                    f.lng
                )
                val resp = storeAApi.updateMy(payload)
                AppEvents.toast("保存成功")
                // The editor closes only on success. On failure editing stays true and the form is
                // kept for another try.
                _state.update { it.copy(profile = resp.profile, editing = false) }
                // refreshMe catches its own errors, so a failed refresh never undoes the saved
                // profile, and finally still runs.
                refreshMe()
            } catch (e: Exception) {
                // 保存失败静默结束，只撤掉 saving
            } finally {
                // Runs on both success and failure, so the guard above always opens again.
                _state.update { it.copy(saving = false) }
            }
        }
    }

    /**
     * The user DTO is encoded back to a JsonObject to feed session.applyMe. If the returned
     * profile object fails to decode, the profile from updateMy stays.
     */
    private suspend fun refreshMe() {
        try {
            val resp = commonApi.me()
            val userObj = (AppJson.instance.encodeToJsonElement(
                UserDto.serializer(), resp.user
            ) as? JsonObject)
            session.applyMe(userObj, resp.profileObject, resp.frozenBool)
            resp.profileObject?.let { obj ->
                runCatching {
                    AppJson.instance.decodeFromJsonElement(
                        StoreAProfile.serializer(), obj
                    )
                }.getOrNull()?.let { _state.update { s -> s.copy(profile = it) } }
            }
        } catch (e: Exception) {
            // 刷新失败不影响已保存的结果
        }
    }

    /** 显式登出：清除登录态。 */
    fun logout() {
        session.clearLogin()
    }

    /** 语音通知开关：开启时立即播放一条预览。 */
    fun toggleVoice() {
        // Reads the stored setting, not state.voiceOn, so a change made on another page still
        // flips correctly. The preview plays only when going from off to on.
        val cur = VoiceWatch.isEnabled(VoiceWatch.Mode.STORE_A)
        val next = !cur
        VoiceWatch.setEnabled(next, VoiceWatch.Mode.STORE_A)
        if (!cur) VoiceWatch.preview(VoiceWatch.Mode.STORE_A)
        _state.update { it.copy(voiceOn = next) }
    }

    /** 切换身份，返回会话给出的结果。 */
    fun switchIdentity() = session.switchAIdentity()

}
