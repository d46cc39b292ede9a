/*
 * Renders the registration page, where the user registers either a store as its owner or a staff
 * account that joins an existing store. All form data lives in a `RegisterViewModel`; its `state`
 * flow is collected here, and every field edit goes back through a model method. The tab row sets
 * `registerType`, and that choice decides which form is shown and what the submit button says.
 * Image fields in the owner form do not crop images themselves: they hand a `CropRequest` up
 * through `pickImage`, and `RegisterScreen` stores it and draws `ImageCropOverlay` over the whole
 * page until the overlay is dismissed.
 */
package com.pritarel.app.ui.register

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.AppEvents
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.ModalConfirm
import com.pritarel.app.ui.components.OutlineButton
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.components.SectionTitle
import com.pritarel.app.ui.components.SimpleFormRow
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.components.CropRequest
import com.pritarel.app.ui.components.ImageCropOverlay
import com.pritarel.app.ui.components.PickImageField
import com.pritarel.app.ui.components.UploadSourceSheet
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily
import com.pritarel.app.util.ImagePicking

/**
 * Top-level screen composable. The only way out is through the two callbacks: `onOwnerDone` is
 * passed to the model's submit, which decides when it fires, and `onBackToLogin` is used both by
 * the back action and by the staff success dialog.
 */
@Composable
fun RegisterScreen(onOwnerDone: () -> Unit, onBackToLogin: () -> Unit) {
    // `viewModel()` returns the instance scoped to the nearest ViewModelStoreOwner, so the form
    // survives recomposition instead of being rebuilt each time.
    val model: RegisterViewModel = viewModel()
    val ui by model.state.collectAsState()
    // Keyed on `Unit`, so `prefillPhone` runs once when the screen enters composition and not on
    // later recompositions.
    LaunchedEffect(Unit) { model.prefillPhone() }
    // 当前待显示的图片裁剪请求
    var cropRequest by remember { mutableStateOf<CropRequest?>(null) }

    // Shown for as long as `staffSubmitted` is true. `onDismiss` is empty, so tapping outside does
    // nothing; confirming first clears the flag through the model and then navigates to login.
    if (ui.staffSubmitted) {
        ModalConfirm(title = "申请已提交",
            message = "已提交客服申请，请等待店主审核通过。审核通过后即可登录为顾客下单。",
            confirmText = "我知道了",
            onConfirm = { model.onStaffSubmittedConfirmed(); onBackToLogin() },
            onDismiss = {})
    }

    // The back action calls `abandonRegistration` before leaving, so the model can drop whatever
    // this registration had gathered.
    PageScaffold("注册", true, { model.abandonRegistration(); onBackToLogin() }) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 24.rpx, vertical = 24.rpx),
            horizontalArrangement = Arrangement.spacedBy(20.rpx), verticalAlignment = Alignment.Top) {
            TypeTab("店家", "注册妆造店", ui.registerType == "owner", Modifier.weight(1f)) { model.switchType("owner") }
            TypeTab("客服", "加入店铺代客下单", ui.registerType == "staff", Modifier.weight(1f)) { model.switchType("staff") }
        }

        if (ui.registerType == "owner") {
            OwnerForm(model, ui, { cropRequest = it })
        } else {
            StaffForm(model, ui)
        }

        Box(Modifier.fillMaxWidth().padding(horizontal = 24.rpx, vertical = 40.rpx), Alignment.TopStart) {
            val label = if (ui.submitting) "提交中..." else if (ui.registerType == "staff") "提交申请" else "完成注册"
            PrimaryButton(label, enabled = !ui.submitting) { model.submit(onOwnerDone) }
        }
    }

    // Drawn after `PageScaffold`, so the crop overlay sits on top of the page. Dismissing it sets
    // `cropRequest` to null, which removes it on the next recomposition.
    cropRequest?.let { ImageCropOverlay(request = it, onDismiss = { cropRequest = null }) }
}

/**
 * Selectable card for one registration type. When active it is filled with the brand colour and
 * uses light text; when inactive it is white with a thin ink border. The whole card is the click
 * target.
 */
@Composable
private fun TypeTab(title: String, desc: String, active: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Column(modifier
        .clip(RoundedCornerShape(20.rpx))
        .background(if (active) Pal.brand else Pal.white)
        .border(2.rpx, if (active) Pal.brand else Pal.ink14, RoundedCornerShape(20.rpx))
        .clickable { onClick() }
        .padding(vertical = 28.rpx),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, color = if (active) Pal.white else Pal.ink, fontSize = 32.rpxText, fontWeight = FontWeight.SemiBold, fontFamily = serifFamily)
        Spacer(Modifier.height(8.rpx))
        Text(desc, color = if (active) Pal.paper65 else Pal.ink45, fontSize = 22.rpxText)
    }
}

/**
 * Owner form. Every text edit calls `updateOwnerForm` with a lambda that returns a `copy` of the
 * form with one field changed, so the form is replaced rather than mutated. `pickImage` is handed
 * to every image field so that all crops go through the screen-level overlay.
 */
@Composable
private fun OwnerForm(model: RegisterViewModel, ui: RegisterViewModel.UiState, pickImage: (CropRequest) -> Unit) {
    SectionTitle("基本信息")
    CardBox(Modifier.padding(horizontal = 24.rpx)) {
        SimpleFormRow("店名", required = true) {
            SimpleTextField(ui.form.name, "请输入店铺名称（≤30 字）", { v -> model.updateOwnerForm { it.copy(name = v) } })
        }
        SimpleFormRow("联系电话", required = true) {
            SimpleTextField(ui.form.contactPhone, "请输入手机号", { v -> model.updateOwnerForm { it.copy(contactPhone = v) } }, keyboardType = KeyboardType.Number, maxLength = 11)
        }
        SimpleFormRow("经营地址", required = true) {
            SimpleTextField(ui.form.address, "请用下方「地图选点」定位", { v -> model.updateOwnerForm { it.copy(address = v) } })
        }
        // The label switches to "re-pick" once `lat` is non-null. A blank `locationName` falls
        // back to a generic "coordinates picked" text.
        val mapLabel = if (ui.form.lat != null) {
            "重新地图选点（已选：${ui.form.locationName.ifBlank { "已选坐标" }}）"
        } else "地图选点"
        OutlineButton(mapLabel, Modifier.padding(horizontal = 24.rpx, vertical = 4.rpx), onClick = { model.launchLocationPicker() })
        // Avatar is cropped to a square (aspect 1f) and scaled to a long edge of 400, per its
        // hint.
        PickImageField("头像", ui.form.avatar, aspectRatio = 1f, targetLongEdge = 400, hint = "1:1 裁剪，长边 400px（选填）", onPicked = { v -> model.updateOwnerForm { it.copy(avatar = v) } }, onPickImage = pickImage)
    }
    Spacer(Modifier.height(24.rpx))
    SectionTitle("入驻材料")
    CardBox(Modifier.padding(horizontal = 24.rpx)) {
        StorePhotosField(ui.form.storePhotos, { url -> model.addStorePhoto(url) }, { i -> model.removeStorePhoto(i) }, pickImage)
        // 上传后自动 OCR
        PickImageField("营业执照", ui.form.businessLicense, aspectRatio = null, targetLongEdge = 800,
            hint = if (ui.form.ocrLoading) "识别中…" else "按原比例上传，可旋转摆正（长边 1000px），上传后自动识别",
            onPicked = { v -> model.ocrLicense(v) }, onPickImage = pickImage)
        // Three display states. While OCR runs, one placeholder row is shown. After that, the
        // result rows appear only if the legal person or the credit code came back non-blank;
        // other blank fields show "—", and the business-scope row is left out entirely when that
        // field is blank.
        if (ui.form.ocrLoading) {
            OcrResultRow("识别结果", "识别中…")
        } else if (ui.form.legalPerson.isNotBlank() || ui.form.creditCode.isNotBlank()) {
            OcrResultRow("法人", ui.form.legalPerson.ifBlank { "—" })
            OcrResultRow("信用代码", ui.form.creditCode.ifBlank { "—" })
            OcrResultRow("有效期", ui.form.licenseExpiry.ifBlank { "—" })
            if (ui.form.businessScope.isNotBlank()) OcrResultRow("经营范围", ui.form.businessScope)
        }
        // Both ID-card sides use a fixed 4:3 crop at a long edge of 800 and write their own form
        // field.
        PickImageField("身份证人像面", ui.form.idCardFront, aspectRatio = 4f / 3f, targetLongEdge = 800, hint = "4:3 裁剪（必填）", onPicked = { v -> model.updateOwnerForm { it.copy(idCardFront = v) } }, onPickImage = pickImage)
        PickImageField("身份证国徽面", ui.form.idCardBack, aspectRatio = 4f / 3f, targetLongEdge = 800, hint = "4:3 裁剪（必填）", onPicked = { v -> model.updateOwnerForm { it.copy(idCardBack = v) } }, onPickImage = pickImage)
    }
    Spacer(Modifier.height(24.rpx))
    Text("注册即代表同意平台服务协议；店名不可重复，提交后需等待平台审核通过。", Modifier.padding(horizontal = 24.rpx), color = Pal.ink45, fontSize = 22.rpxText)
}

/** 店铺照片：多图（最多 6 张），拍照或选图 → 按原比例裁剪（长边 800）→ 缩略图 + 删除。 */
@Composable
private fun StorePhotosField(
    urls: List<String>,
    onAdd: (String) -> Unit,
    onRemove: (Int) -> Unit,
    pickImage: (CropRequest) -> Unit,
) {
    // The context is needed both to decode the picked image and to create the camera output URI.
    val ctx = LocalContext.current
    var sheetOpen by remember { mutableStateOf(false) }
    // `TakePicture` reports only a success boolean. The file URI is therefore kept in state when
    // the camera is launched, and the result callback reads it back.
    var camUri by remember { mutableStateOf<Uri?>(null) }
    // If the URI is missing or the capture failed, nothing happens. If decoding fails, a toast is
    // shown. Otherwise the bitmap goes to the crop overlay with a free aspect ratio and a long
    // edge of 800, and `onAdd` receives the cropped result.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = camUri ?: return@rememberLauncherForActivityResult
        if (!ok) return@rememberLauncherForActivityResult
        val bmp = ImagePicking.decodeSampled(ctx, uri)
        if (bmp == null) { AppEvents.toast("图片读取失败，请重试"); return@rememberLauncherForActivityResult }
        // 按原比例裁剪
        pickImage(CropRequest(bitmap = bmp, aspectRatio = null, targetLongEdge = 800, hint = "店铺照片", onCropped = onAdd))
    }
    // `GetContent` delivers null when the user backs out of the picker, so a cancel is silently
    // ignored.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        val bmp = ImagePicking.decodeSampled(ctx, uri)
        if (bmp == null) { AppEvents.toast("图片读取失败，请换一张"); return@rememberLauncherForActivityResult }
        // 按原比例裁剪
        pickImage(CropRequest(bitmap = bmp, aspectRatio = null, targetLongEdge = 800, hint = "店铺照片", onCropped = onAdd))
    }
    SimpleFormRow("店铺照片", required = true) {
        Column(Modifier.weight(1f)) {
            // The thumbnail row is laid out only when there is at least one photo. Each
            // thumbnail's list index is what its remove badge passes to `onRemove`.
            if (urls.isNotEmpty()) {
                // 固定尺寸缩略图（Fit 不裁切），右上角可删除
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.rpx), verticalAlignment = Alignment.Top) {
                    urls.forEachIndexed { i, u ->
                        Box {
                            RemoteImage(u,
                                width = 140.rpx, height = 105.rpx, contentScale = ContentScale.Fit,
                                shape = RoundedCornerShape(10.rpx))
                            // Remove badge aligned to the thumbnail's top-right corner. The very
                            // large corner radius turns it into a pill.
                            Box(Modifier.align(Alignment.TopEnd).background(Pal.brand, RoundedCornerShape(999.rpx))
                                .clickable { onRemove(i) }
                                .padding(horizontal = 10.rpx, vertical = 2.rpx), contentAlignment = Alignment.Center) {
                                Text("×", color = Pal.onBrand, fontSize = 22.rpxText)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(12.rpx))
            }
            // The limit is checked only at tap time. With 6 photos, a tap shows a toast and the
            // source sheet never opens; with 5, the label reads "(5/6)" and a tap opens the sheet.
            Box(Modifier.clip(RoundedCornerShape(12.rpx)).border(2.rpx, Pal.ink14, RoundedCornerShape(12.rpx))
                .clickable { if (urls.size >= 6) AppEvents.toast("最多上传 6 张") else sheetOpen = true }
                .padding(horizontal = 20.rpx, vertical = 14.rpx),
                contentAlignment = Alignment.TopStart) {
                Text(if (urls.isEmpty()) "＋ 添加店铺照片（门头照 / 店内照）" else "＋ 继续添加（${urls.size}/6）", color = Pal.ink65, fontSize = 24.rpxText)
            }
            Spacer(Modifier.height(8.rpx))
            Text("至少 1 张，最多 6 张，建议 4:3 横图", color = Pal.ink30, fontSize = 20.rpxText)
        }
    }
    if (sheetOpen) UploadSourceSheet(
        title = "添加店铺照片",
        onDismiss = { sheetOpen = false },
        onChoose = { sheetOpen = false; camUri = ImagePicking.createCaptureUri(ctx, 0L); camera.launch(camUri!!) },
        onGalleryPick = { sheetOpen = false; gallery.launch("image/*") },
    )
}

/**
 * Staff form: phone, SMS code, name and a searchable store list. Edits go through `updateCsForm`
 * using the same copy pattern as the owner form.
 */
@Composable
private fun StaffForm(model: RegisterViewModel, ui: RegisterViewModel.UiState) {
    CardBox(Modifier.padding(horizontal = 24.rpx)) {
        SimpleFormRow("手机号", required = true) {
            SimpleTextField(ui.csForm.phone, "请输入手机号", { v -> model.updateCsForm { it.copy(phone = v) } }, keyboardType = KeyboardType.Number, maxLength = 11)
        }
        SimpleFormRow("验证码", required = true) {
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                SimpleTextField(ui.csForm.code, "请输入验证码", { v -> model.updateCsForm { it.copy(code = v) } }, keyboardType = KeyboardType.Number, maxLength = 6, modifier = Modifier.weight(1f))
                Spacer(Modifier.width(16.rpx))
                // The resend control is clickable only when `countdown` is exactly 0. For example,
                // with `countdown` at 45 it reads "45s 后重发" in grey and ignores taps.
                val label = if (ui.countdown > 0) "${ui.countdown}s 后重发" else "获取验证码"
                Text(label,
                    modifier = Modifier.clickable(enabled = ui.countdown == 0) { model.sendCode() },
                    color = if (ui.countdown > 0) Pal.ink30 else Pal.amber, fontSize = 24.rpxText)
            }
        }
        SimpleFormRow("姓名", required = true) {
            SimpleTextField(ui.csForm.name, "请输入您的姓名", { v -> model.updateCsForm { it.copy(name = v) } })
        }
        Column(Modifier.fillMaxWidth().padding(vertical = 16.rpx), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("*选择店铺", color = Pal.ink55, fontSize = 28.rpxText)
            Spacer(Modifier.height(16.rpx))
            Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.rpx)).background(Pal.paper).padding(horizontal = 20.rpx, vertical = 16.rpx), Alignment.TopStart) {
                // The search keyword lives only in this composable, not in the model. Every
                // keystroke updates it and calls `loadStores` with the new text.
                var kw by remember { mutableStateOf("") }
                SimpleTextField(kw, "搜索店铺名称", { q -> kw = q; model.loadStores(q) })
            }
            Spacer(Modifier.height(16.rpx))
            Column(Modifier.fillMaxWidth().heightIn(max = 420.rpx).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The empty-list message depends on `storeLoading`: it shows a loading text while
                // a fetch runs and a "no approved stores" text once the fetch is done.
                if (ui.stores.isEmpty()) Text(if (ui.storeLoading) "加载中..." else "暂无可用店铺（需审核通过的妆造店）",
                    Modifier.padding(vertical = 20.rpx), color = Pal.ink30, fontSize = 24.rpxText)
                ui.stores.forEach { s ->
                    val selected = ui.csForm.storeAId == s.id.toString()
                    Column(Modifier.fillMaxWidth().padding(vertical = 6.rpx)
                        .clip(RoundedCornerShape(12.rpx))
                        .background(if (selected) Pal.ink08 else Pal.white)
                        .border(2.rpx, if (selected) Pal.brand else Pal.ink14, RoundedCornerShape(12.rpx))
                        .clickable { model.pickStore(s.id, s.name) }
                        .padding(20.rpx),
                        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(s.name, color = Pal.ink, fontSize = 28.rpxText, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The address line and its spacer are added only for stores with a
                        // non-empty address.
                        if (s.address.isNotEmpty()) {
                            Spacer(Modifier.height(6.rpx))
                            Text(s.address, color = Pal.ink45, fontSize = 22.rpxText, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
        // The confirmation row appears once a store name is set in the form.
        if (ui.csForm.storeName.isNotEmpty()) {
            SimpleFormRow("已选择") {
                Text(ui.csForm.storeName, Modifier.weight(1f), color = Pal.ink, fontSize = 28.rpxText)
            }
        }
    }
    Spacer(Modifier.height(24.rpx))
    Text("客服仅可使用「下单」功能；申请需店主审核通过后才能登录。", Modifier.padding(horizontal = 24.rpx), color = Pal.ink45, fontSize = 22.rpxText)
}

/**
 * Label and value row for OCR output. The label has a fixed width of 150 so that values line up,
 * and the value fills the rest of the row.
 */
@Composable
private fun OcrResultRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.rpx, vertical = 8.rpx), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Text(label, Modifier.width(150.rpx), color = Pal.ink45, fontSize = 24.rpxText)
        Text(value, Modifier.weight(1f), color = Pal.ink, fontSize = 24.rpxText)
    }
}
