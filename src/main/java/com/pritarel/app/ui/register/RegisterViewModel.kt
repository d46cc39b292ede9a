/*
 * Runs two registration flows from one StateFlow of UiState: a store owner's application and a
 * staff member's request to join an existing store. registerType decides which form submit()
 * checks and sends. The owner form is edited through updateOwnerForm, which is also used by the
 * licence OCR, the photo list and the map picker's callback. The staff form is edited through
 * updateCsForm, alongside a store search that drops outdated answers and an SMS code with a resend
 * countdown. Each submit checks fields in a fixed order, is blocked while `submitting` is set, and
 * posts a JSON body; on success the owner path updates the session and the staff path sets
 * staffSubmitted.
 */
package com.pritarel.app.ui.register

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppJson
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.StoreAOption
import com.pritarel.app.data.model.StoreAProfile
import com.pritarel.app.data.model.UserDto
import com.pritarel.app.data.model.frozenBool
import com.pritarel.app.data.model.profileObject
import com.pritarel.app.ui.mappicker.MapPickHub
import com.pritarel.app.ui.nav.Route
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 经营者注册 + 店员注册。
 */
class RegisterViewModel : ViewModel() {

    /**
     * The services are read once when the view model is built, and every call after that uses the
     * same instances.
     */
    private val authApi = ServiceLocator.authApi
    private val storeAApi = ServiceLocator.storeAApi
    private val session = ServiceLocator.session
    private val commonApi = ServiceLocator.commonApi

    /**
     * lat and lng stay null until a location is picked, and submitOwner refuses a form without
     * both. The image fields hold the dataUri strings passed to ocrLicense and addStorePhoto, and
     * ocrLoading is true only while an OCR request is running.
     */
    data class OwnerForm(
        val name: String = "",
        val contactName: String = "",
        val contactPhone: String = "",
        val address: String = "",
        val locationName: String = "",
        val lat: Double? = null,
        val lng: Double? = null,
        val avatar: String = "",
        // 店铺照片 + 营业执照 + 法人身份证
        val storePhotos: List<String> = emptyList(),
        val businessLicense: String = "",
        val legalPerson: String = "",
        val creditCode: String = "",
        val licenseExpiry: String = "",
        val businessScope: String = "",
        val idCardFront: String = "",
        val idCardBack: String = "",
        val ocrLoading: Boolean = false,
    )

    /**
     * storeAId is kept as text, and an empty value means no store has been picked; pickStore
     * writes it from a Long, and submitStaff parses it back.
     */
    data class CsForm(
        val phone: String = "",
        val code: String = "",
        val name: String = "",
        val storeAId: String = "",
        val storeName: String = "",
    )

    /**
     * Any registerType other than "staff" sends submit() down the owner path. countdown holds the
     * seconds left before another code may be sent, and 0 allows a resend.
     */
    data class UiState(
        val registerType: String = "owner", // "owner" | "staff"
        val form: OwnerForm = OwnerForm(),
        val csForm: CsForm = CsForm(),
        val stores: List<StoreAOption> = emptyList(),
        val storeLoading: Boolean = false,
        val sendingCode: Boolean = false,
        val countdown: Int = 0,
        val submitting: Boolean = false,
        // 店员注册提交成功后置此位
        val staffSubmitted: Boolean = false,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    // 用会话中用户的手机号预填两张表单
    fun prefillPhone() {
        /**
         * The text form of a JSON string value includes its double quotes, so they are trimmed off
         * here. A missing user or phone gives "", and the method then returns without changing
         * anything.
         */
        val raw = session.state.value.user?.get("phone")?.toString()?.trim('"') ?: ""
        if (raw.isEmpty()) return
        /**
         * The session's number replaces whatever was already typed in both forms.
         */
        _state.update { it.copy(form = it.form.copy(contactPhone = raw), csForm = it.csForm.copy(phone = raw)) }
    }

    fun switchType(type: String) {
        _state.update { it.copy(registerType = type) }
        // Stores are fetched only the first time staff is chosen while the list is empty, using a
        // blank keyword, which loadStores sends as null.
        if (type == "staff" && _state.value.stores.isEmpty()) loadStores("")
    }

    // The form is both receiver and argument, so callers may write `copy(…)` or `it.copy(…)`.
    fun updateOwnerForm(transform: OwnerForm.(OwnerForm) -> OwnerForm) {
        // The current form is passed as both the receiver and the argument, so the lambda may read
        // fields directly or through its parameter.
        _state.update { it.copy(form = it.form.transform(it.form)) }
    }

    /** 上传营业执照后调 OCR 自动解析法人/信用代码/期限/经营范围 */
    fun ocrLicense(dataUri: String) {
        // The image and the loading flag are set before the request, so the UI can show both
        // straight away.
        updateOwnerForm { copy(businessLicense = dataUri, ocrLoading = true) }
        viewModelScope.launch {
            try {
                val r = storeAApi.ocrBusinessLicense(dataUri)
                // A null or blank OCR value keeps the current one; for example, a null creditCode
                // becomes "" through orEmpty, and ifBlank then returns the existing creditCode, so
                // a weak scan never erases earlier entries.
                updateOwnerForm {
                    copy(
                        legalPerson = r.legalPerson.orEmpty().ifBlank { legalPerson },
                        creditCode = r.creditCode.orEmpty().ifBlank { creditCode },
                        licenseExpiry = r.validPeriod.orEmpty().ifBlank { licenseExpiry },
                        businessScope = r.businessScope.orEmpty().ifBlank { businessScope },
                    )
                }
                // The hint appears whenever this scan lacks either field, even if the form already
                // holds values from an earlier scan.
                if (r.legalPerson.isNullOrBlank() || r.creditCode.isNullOrBlank()) {
                    com.pritarel.app.core.AppEvents.toast("未识别到法人或信用代码，请换一张更清晰的执照")
                }
            } catch (_: Exception) {
            } finally {
                // Runs after both success and failure; a failed request leaves the form fields as
                // they were and shows no message from this method.
                updateOwnerForm { copy(ocrLoading = false) }
            }
        }
    }

    fun addStorePhoto(dataUri: String) {
        updateOwnerForm {
            // Photos are capped at 6, the same limit submitOwner checks, and any further add is
            // ignored without a message.
            if (storePhotos.size >= 6) this else copy(storePhotos = storePhotos + dataUri)
        }
    }

    fun removeStorePhoto(index: Int) {
        updateOwnerForm {
            // An index outside the list does nothing. Photos are removed by position, so an
            // identical URI stored at another index is kept.
            if (index in storePhotos.indices) copy(storePhotos = storePhotos.filterIndexed { i, _ -> i != index })
            else this
        }
    }

    /** 打开地图选位页，选中后回填地址、地点名与坐标。 */
    fun launchLocationPicker() {
        // The current form is read now so the picker opens at the location already chosen, if any.
        val cur = _state.value.form
        // The callback is registered before navigating. A null result leaves the form untouched;
        // otherwise a blank address keeps the old one, while the name and coordinates are always
        // replaced.
        MapPickHub.setOnResult { res ->
            if (res != null) {
                _state.update { s ->
                    s.copy(form = s.form.copy(
                        address = res.address.ifBlank { s.form.address },
                        locationName = res.name,
                        lat = res.lat,
                        lng = res.lng,
                    ))
                }
            }
        }
        ServiceLocator.navigator.push(
            Route.LocationPicker(
                MapPickHub.initialJson(cur.lat, cur.lng, cur.locationName, cur.address)
            )
        )
    }

    fun updateCsForm(transform: (CsForm) -> CsForm) {
        _state.update { it.copy(csForm = transform(it.csForm)) }
    }

    private var storeSequence = 0L

    fun loadStores(kw: String) {
        // Each keystroke searches again; only the latest search's answer is shown.
        val sequence = ++storeSequence
        _state.update { it.copy(storeLoading = true) }
        viewModelScope.launch {
            try {
                val res = authApi.storeAOptions(kw.ifBlank { null })
                if (sequence == storeSequence) _state.update { it.copy(stores = res.list) }
            } catch (_: Exception) {
                // ignore
            } finally {
                // A failed search keeps the previous list, and only the latest search clears the
                // loading flag.
                if (sequence == storeSequence) _state.update { it.copy(storeLoading = false) }
            }
        }
    }

    fun pickStore(id: Long, name: String) {
        _state.update {
            it.copy(csForm = it.csForm.copy(storeAId = id.toString(), storeName = name))
        }
    }

    fun sendCode() {
        val phone = _state.value.csForm.phone.trim()
        // Accepts exactly 11 digits starting with 1.
        if (!Regex("^1\\d{10}$").matches(phone)) {
            com.pritarel.app.core.AppEvents.toast("请输入正确的手机号"); return
        }
        // Blocks a resend while a request is running or the countdown is still above 0.
        if (_state.value.sendingCode || _state.value.countdown > 0) return
        _state.update { it.copy(sendingCode = true) }
        viewModelScope.launch {
            try {
                authApi.sendCode(phone)
                com.pritarel.app.core.AppEvents.toast("验证码已发送，请查收短信")
                // The countdown starts only after a successful send, so a failure leaves it at 0
                // and the user can retry.
                _state.update { it.copy(countdown = 60) }
                startCountdown()
            } catch (_: Exception) {
            } finally {
                _state.update { it.copy(sendingCode = false) }
            }
        }
    }

    private var countdownJob: Job? = null
    private fun startCountdown() {
        // Any earlier loop is cancelled first, so two loops never decrement the same counter
        // together.
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            // Starting from 60, the loop waits and decrements until the value reaches 1, which
            // takes 59 one-second waits; 0 is then written straight away.
            while (_state.value.countdown > 1) {
                delay(1_000)
                _state.update { it.copy(countdown = it.countdown - 1) }
            }
            _state.update { it.copy(countdown = 0) }
        }
    }

    fun submit(onOwnerDone: () -> Unit) {
        if (_state.value.registerType == "staff") submitStaff() else submitOwner(onOwnerDone)
    }

    private fun submitOwner(onDone: () -> Unit) {
        // The body is built from this snapshot, so edits made during the request are not sent.
        val f = _state.value.form
        // 表单完整性校验
        when {
            // Checks run in this order, and only the first failure is reported before returning.
            // legalPerson and creditCode are normally filled by ocrLicense.
            f.name.trim().isEmpty() -> { com.pritarel.app.core.AppEvents.toast("请输入店铺名称"); return }
            f.name.trim().length > 30 -> { com.pritarel.app.core.AppEvents.toast("店铺名称不能超过 30 个字"); return }
            !Regex("^1\\d{10}$").matches(f.contactPhone) -> { com.pritarel.app.core.AppEvents.toast("请输入正确的手机号"); return }
            f.lat == null || f.lng == null || f.address.trim().isEmpty() -> { com.pritarel.app.core.AppEvents.toast("请在地图上选择经营地址"); return }
            f.storePhotos.isEmpty() -> { com.pritarel.app.core.AppEvents.toast("请至少上传 1 张店铺照片（门头照或店内照）"); return }
            f.storePhotos.size > 6 -> { com.pritarel.app.core.AppEvents.toast("店铺照片最多 6 张"); return }
            f.businessLicense.isBlank() -> { com.pritarel.app.core.AppEvents.toast("请上传营业执照"); return }
            f.legalPerson.trim().isEmpty() -> { com.pritarel.app.core.AppEvents.toast("缺少法人信息，请先上传营业执照进行识别"); return }
            f.creditCode.trim().isEmpty() -> { com.pritarel.app.core.AppEvents.toast("未识别到统一社会信用代码，请重新上传清晰的营业执照"); return }
            f.idCardFront.isBlank() -> { com.pritarel.app.core.AppEvents.toast("请上传法人身份证人像面"); return }
            f.idCardBack.isBlank() -> { com.pritarel.app.core.AppEvents.toast("请上传法人身份证国徽面"); return }
        }
        // Checked after validation, so repeated taps during a request are ignored.
        if (_state.value.submitting) return
        _state.update { it.copy(submitting = true) }
        viewModelScope.launch {
            try {
                val body = buildJsonObject {
                    put("name", f.name.trim())
                    // contactName is filled from legalPerson.
                    put("contactName", f.legalPerson.trim())
                    put("contactPhone", f.contactPhone.trim())
                    put("address", f.address.trim())
                    put("avatar", f.avatar)
                    put("locationName", f.locationName.trim())
                    if (f.lat != null) put("lat", f.lat)
                    if (f.lng != null) put("lng", f.lng)
                    put("storePhotos", buildJsonArray { f.storePhotos.forEach { add(it) } })
                    put("businessLicense", f.businessLicense)
                    put("legalPerson", f.legalPerson.trim())
                    put("creditCode", f.creditCode.trim())
                    // Optional licence details are left out of the body when blank.
                    if (f.licenseExpiry.isNotBlank()) put("licenseExpiry", f.licenseExpiry.trim())
                    if (f.businessScope.isNotBlank()) put("businessScope", f.businessScope.trim())
                    put("idCardFront", f.idCardFront)
                    put("idCardBack", f.idCardBack)
                }
                val res = storeAApi.register(body)
                com.pritarel.app.core.AppEvents.toast("注册成功")
                // 立即更新 session profile（乐观），后续 refreshMe 会再拉真实数据
                res.profile?.let { p ->
                    val u = session.state.value.user
                    val profileJson = AppJson.instance.encodeToJsonElement(
                        StoreAProfile.serializer(), p,
                    ) as? JsonObject
                    session.applyMe(u, profileJson, session.state.value.frozen)
                }
                // refreshMe catches its own errors, so onDone still runs after a successful
                // registration. A failed register call skips both steps.
                refreshMe()
                onDone()
            } catch (_: Exception) {
            } finally {
                _state.update { it.copy(submitting = false) }
            }
        }
    }

    private fun submitStaff() {
        val f = _state.value.csForm
        when {
            // The same order-and-return rule as the owner checks applies here.
            !Regex("^1\\d{10}$").matches(f.phone.trim()) -> { com.pritarel.app.core.AppEvents.toast("请输入正确的手机号"); return }
            f.code.trim().isEmpty() -> { com.pritarel.app.core.AppEvents.toast("请输入验证码"); return }
            f.name.trim().isEmpty() -> { com.pritarel.app.core.AppEvents.toast("请输入姓名"); return }
            f.storeAId.isEmpty() -> { com.pritarel.app.core.AppEvents.toast("请选择要加入的店铺"); return }
        }
        if (_state.value.submitting) return
        _state.update { it.copy(submitting = true) }
        viewModelScope.launch {
            try {
                val body = buildJsonObject {
                    put("phone", f.phone.trim())
                    put("code", f.code.trim())
                    put("registerType", "staff")
                    put("name", f.name.trim())
                    // A non-numeric id is sent as 0; pickStore only ever writes numeric text.
                    put("storeAId", f.storeAId.toLongOrNull() ?: 0L)
                }
                authApi.registerA(body)
                // 标记店员注册已提交
                _state.update { it.copy(staffSubmitted = true) }
            } catch (_: Exception) {
            } finally {
                _state.update { it.copy(submitting = false) }
            }
        }
    }

    /** 确认店员注册已提交：撤掉提交标记并清除登录会话。 */
    fun onStaffSubmittedConfirmed() {
        _state.update { it.copy(staffSubmitted = false) }
        // The login is cleared only after the UI confirms it has seen the submitted state.
        session.clearLogin()
    }

    /** 放弃注册：清除登录会话。 */
    fun abandonRegistration() {
        session.clearLogin()
    }

    /**
     * Fetches the current user and writes it into the session. The session's existing profile is
     * kept when the response has none, and on failure the session keeps what submitOwner last set.
     */
    private suspend fun refreshMe() {
        try {
            val me = commonApi.me()
            session.applyMe(
                AppJson.instance.encodeToJsonElement(
                    UserDto.serializer(), me.user,
                ) as? JsonObject,
                me.profileObject ?: session.state.value.profile,
                me.frozenBool,
            )
        } catch (_: Exception) {
        }
    }
}
