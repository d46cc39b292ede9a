/*
 * Renders the self-operated package list and its create/edit bottom sheet, and turns the edited
 * form into a JSON payload for saving. ASelfPackagesScreen collects the view model's state flow
 * once and passes the same State object to the list content, the panel and the crop handler, so
 * each reads the current UiState when it runs; user actions go back only as view-model calls. The
 * panel is rebuilt whenever panelVersion changes, which drops composable-local state from an
 * earlier opening. Plain helpers map a saved SelfPackageItem into a SelfPackageForm, attach loaded
 * store packages to a StoreRow and validate a form before building the payload, and
 * persistSelfPackage runs create or update before it writes the preset flag.
 */
package com.pritarel.app.ui.selfpackages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.ImageCropOverlay
import com.pritarel.app.ui.components.CropRequest
import com.pritarel.app.ui.components.ModalConfirm
import com.pritarel.app.ui.components.PageScaffold
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import com.pritarel.app.data.model.SelfPackageItem
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.components.BottomSheet
import com.pritarel.app.ui.components.SheetFooter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import com.pritarel.app.ui.components.Hairline
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.components.PickImageField
import com.pritarel.app.ui.components.PlainButton
import com.pritarel.app.ui.components.SimpleFormRow
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpxText
import androidx.compose.foundation.layout.RowScope
import com.pritarel.app.ui.components.PickerField
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.util.Format
import androidx.compose.material3.Switch
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import com.pritarel.app.data.model.ChannelOption
import com.pritarel.app.data.model.PackageDto
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

@Composable
fun ASelfPackagesScreen() {
    // viewModel() returns the same instance on every recomposition within the current
    // ViewModelStoreOwner, so list and form state survive recomposition.
    val model: ASelfPackagesViewModel = viewModel()
    // The State object itself is kept, not only its value, so helpers such as selfPackagesContent
    // and handleCropPicked read state.value when they run; a lambda made earlier still sees the
    // current saving flag.
    val uiState = model.state.collectAsState()
    val state by uiState
    val navigator = ServiceLocator.navigator
    val cropRequest = remember { mutableStateOf<CropRequest?>(null) }

    // Keyed on the constant Unit, so load runs once when the screen enters composition and not on
    // every recomposition.
    LaunchedEffect(Unit) {
        model.load()
    }

    // The dialog is shown only while deleteConfirm is non-null; confirming passes just the item's
    // id to delete, and dismissing goes through closeDeleteConfirm.
    state.deleteConfirm?.let { item ->
        ModalConfirm(
            title = "删除套餐",
            message = "确定删除「${item.name}」吗？删除后不可恢复。",
            onDismiss = model::closeDeleteConfirm,
            onConfirm = { model.delete(item.id) },
            dangerConfirm = true,
        )
    }

    PageScaffold(
        title = "自营套餐",
        showBack = true,
        onBack = navigator::pop,
    ) {
        // The scaffold's content lambda receiver is handed on as the ColumnScope that
        // selfPackagesContent takes.
        selfPackagesContent(uiState, model, this)
    }

    // Customer-service users never see the panel, even when panelOpen is true.
    if (state.panelOpen && !state.isCs) {
        // key(panelVersion) discards everything remembered inside the panel when the version
        // changes, so a new opening starts from the model's form rather than from leftover local
        // state.
        key(state.panelVersion) {
            // Image picks go through handleCropPicked so that the saving check applies before the
            // crop overlay opens.
            PackagePanel(
                model = model,
                onPickImage = { handleCropPicked(uiState, cropRequest, it) },
            )
        }
    }

    // The overlay stays composed while cropRequest is non-null; dismissing it sets the request
    // back to null through handleCropCanceled.
    cropRequest.value?.let { request ->
        ImageCropOverlay(
            request = request,
            onDismiss = { handleCropCanceled(cropRequest) },
        )
    }
}

// Preset packages offered as starting points when adding a new package.
internal val SELF_PACKAGE_TEMPLATES = listOf(
    SelfPackageTemplate(
        name = "轻妆汉服体验（妆造+发型）",
        serviceType = "makeup",
        displayPrice = "108",
        hairTime = "约 1 小时",
        desc = "汉服妆面 + 发型 + 头饰 + 汉服 1 套",
        tip = "到店妆造后自由拍摄，适合首次体验汉服的顾客。",
    ),
    SelfPackageTemplate(
        name = "精致汉服妆造（含头饰道具）",
        serviceType = "makeup",
        displayPrice = "168",
        hairTime = "约 1.5 小时",
        desc = "精致妆面 + 发型 + 头饰 + 汉服 2 套 + 团扇/油纸伞道具",
        tip = "适合写真、约会、节日出游的完整妆造。",
    ),
    SelfPackageTemplate(
        name = "汉服妆造+外景跟拍（1小时）",
        serviceType = "both",
        displayPrice = "238",
        hairTime = "约 1.5 小时",
        photoTime = "约 1 小时",
        desc = "汉服妆造 + 汉服 1 套 + 外景跟拍 1 小时 + 精修 9 张",
        tip = "妆造后由摄影师带到附近景点拍摄，底片全送、精修 9 张。",
    ),
    SelfPackageTemplate(
        name = "双景点汉服跟拍（含精修12张）",
        serviceType = "both",
        displayPrice = "328",
        hairTime = "约 1.5 小时",
        photoTime = "约 2 小时",
        desc = "汉服妆造 + 汉服 2 套 + 2 个景点跟拍 + 精修 12 张",
        tip = "适合想要多场景出片的顾客，可拍两个不同风格景点。",
    ),
    SelfPackageTemplate(
        name = "大唐不夜城夜景跟拍",
        serviceType = "both",
        displayPrice = "398",
        hairTime = "约 1.5 小时",
        photoTime = "约 2 小时",
        desc = "唐风妆造 + 汉服 1 套 + 夜景跟拍 + 精修 12 张",
        tip = "夜景灯光氛围感出片，建议提前预约黄金时段。",
    ),
    SelfPackageTemplate(
        name = "情侣/闺蜜双人汉服跟拍",
        serviceType = "both",
        displayPrice = "468",
        hairTime = "约 2 小时",
        photoTime = "约 2 小时",
        desc = "双人汉服妆造 + 服装 2 套 + 外景跟拍 + 精修 16 张",
        tip = "两人同行套餐，可拍情侣、闺蜜或姐妹写真。",
    ),
    SelfPackageTemplate(
        name = "亲子/儿童汉服写真",
        serviceType = "both",
        displayPrice = "198",
        hairTime = "约 1 小时",
        photoTime = "约 1 小时",
        desc = "儿童/亲子汉服妆造 + 服装 1-2 套 + 跟拍 + 精修 9 张",
        tip = "轻妆造、拍摄节奏轻松，适合小朋友与亲子家庭。",
    ),
    SelfPackageTemplate(
        name = "纯摄影·汉服外景跟拍",
        serviceType = "photography",
        displayPrice = "168",
        photoTime = "约 1 小时",
        desc = "外景跟拍 1 小时 + 底片全送 + 精修 9 张（服装妆造另计）",
        tip = "顾客自带妆造，仅提供摄影师与后期精修。",
    ),
)

/**
 * Returns early while loading, so the add button is hidden until loading ends. After that,
 * operators see the add button, and an empty list shows either the failure text (when loadFailed)
 * or the no-packages text instead of rows.
 */
@Composable
fun selfPackagesContent(
    state: State<ASelfPackagesViewModel.UiState>,
    model: ASelfPackagesViewModel,
    scope: ColumnScope,
) {
    val ui = state.value
    if (ui.loading) {
        EmptyHint("加载中...")
        return
    }

    // 操作端新建套餐（客服端不可）。
    if (!ui.isCs) {
        Box(modifier = Modifier.padding(horizontal = rpx(24), vertical = rpx(12))) {
            PrimaryButton(text = "＋ 新建套餐", onClick = { model.openAdd() })
        }
    }

    if (ui.list.isEmpty()) {
        Column(modifier = Modifier.fillMaxWidth()) { EmptyHint(if (ui.loadFailed) "加载失败，请稍后重试" else "还没有自营套餐") }
        return
    }

    // Edit and toggle receive the whole item; delete only opens the confirmation through
    // askDelete, and the actual delete happens from the dialog.
    ui.list.forEach { item ->
        SelfPackageRow(
            row = item,
            isCs = ui.isCs,
            onEdit = { model.openEdit(item) },
            onToggle = { model.toggle(item) },
            onDelete = { model.askDelete(item) },
        )
    }
    Spacer(modifier = Modifier.height(rpx(40)))
}

// A new crop request is ignored while a save is in progress.
private fun handleCropPicked(
    state: State<ASelfPackagesViewModel.UiState>,
    cropRequest: MutableState<CropRequest?>,
    request: CropRequest,
) {
    // Checks state.value at call time rather than a captured value, so a save that started after
    // this lambda was created still blocks the request.
    if (!state.value.saving) {
        cropRequest.value = request
    }
}

private fun handleCropCanceled(cropRequest: MutableState<CropRequest?>) {
    cropRequest.value = null
}

/**
 * Wraps each list entry in a padded CardBox and passes the row, the role flag and all three
 * callbacks unchanged to SelfPackageRowContent.
 */
@Composable
private fun SelfPackageRow(
    row: SelfPackageItem,
    isCs: Boolean,
    onEdit: () -> Unit,
    onToggle: () -> Unit,
    onDelete: () -> Unit,
) {
    CardBox(modifier = Modifier.padding(horizontal = rpx(24), vertical = rpx(20))) {
        SelfPackageRowContent(row, isCs, onEdit, onToggle, onDelete)
    }
}

// Bottom sheet for creating or editing a package: a form body and a save/cancel footer.
@Composable
private fun PackagePanel(model: ASelfPackagesViewModel, onPickImage: (CropRequest) -> Unit) {
    // The panel collects the state flow itself, so it recomposes on its own changes; the same
    // State is handed to the content so reads there happen at use time.
    val panelState = model.state.collectAsState()
    val state by panelState
    val form = state.form
    // A panelId above 0 selects the edit title and 0 the new-package title. remember(model) keeps
    // one lambda per model, so the sheet and footer get stable callbacks. Save is disabled while
    // saving or while creationUnconfirmed is true, and its label switches to the saving text.
    BottomSheet(
        title = if (state.panelId > 0) "编辑套餐" else "新建套餐",
        onDismiss = remember(model) { { model.closePanel() } },
        footer = {
            SheetFooter(
                cancelText = "取消",
                confirmText = if (state.saving) "保存中..." else "保存",
                onCancel = remember(model) { { model.closePanel() } },
                onConfirm = remember(model) { { model.save() } },
                confirmEnabled = !state.saving && !state.creationUnconfirmed,
            )
        },
    ) {
        PackagePanelContent(form, model, onPickImage, panelState)
    }
}

// Content of the package panel's bottom sheet: form rows, cover picker and the
// photographer / store fulfilment options.
@Composable
private fun ColumnScope.PackagePanelContent(
    form: SelfPackageForm,
    model: ASelfPackagesViewModel,
    onPickCover: (CropRequest) -> Unit,
    state: State<ASelfPackagesViewModel.UiState>,
) {
    // Template and preset rows only for a fresh, not-yet-saved package
    if (state.value.panelId == 0L && !state.value.saving && !state.value.creationUnconfirmed) {
        SimpleFormRow("热门模板", false) { TemplatePicker(model) }
        // Presets are taken from the list that is already loaded, filtered on isPreset == 1; no
        // separate request is made for them.
        val presets = state.value.list.filter { it.isPreset == 1 }
        SimpleFormRow("从预设套用", false) { PresetPicker(presets, model) }
    }

    // Any non-blank saveError is shown above the form fields, in the danger colour.
    if (state.value.saveError.isNotBlank()) {
        Text(
            state.value.saveError,
            modifier = Modifier.padding(horizontal = 28.rpx, vertical = 12.rpx),
            color = Pal.danger,
            fontSize = 24.rpxText,
        )
    }

    // Each text field reports through onField with a string key that names the form property;
    // trimming, length limits and number parsing happen only in toPayload at save time.
    SimpleFormRow("套餐名称", required = true) { PackageNameField(form, model) }
    SimpleFormRow("服务类型", required = true) { ServiceTypePicker(form, model, state) }
    SimpleFormRow("价格", required = true) { PriceField(form, model) }
    SimpleFormRow("拍摄时长", required = false) { DurationField(form, model) }

    // getOrNull covers a serviceTypeIndex of -1, which selfPackageFormFromRow produces when the
    // row's type is not in serviceTypes; the makeup rows are then hidden.
    val currentService = state.value.serviceTypes.getOrNull(form.serviceTypeIndex)
    // Makeup duration and wage rows appear for makeup and both. For photography they are hidden,
    // and toPayload then sends an empty makeup duration and a wage of 0.
    if (currentService?.value in listOf("makeup", "both")) {
        SimpleFormRow("妆造时长", required = false) { MakeupDurationField(form, model) }
        SimpleFormRow("化妆师工资", required = false) { MakeupWageField(form, model) }
    }

    SimpleFormRow("预设套餐", required = false) { PresetSwitchRow(form, model, state) }

    // The panel version is bound into the cover callback and passed to onCover with the picked
    // uri. Keying remember on it rebuilds the callback whenever the version changes.
    val imgCheckVer = state.value.panelVersion
    // Cover images are cropped at 4:3 with an 800 long-edge target; crop requests go up to the
    // screen, which shows ImageCropOverlay.
    PickImageField(
        label = "封面", value = form.cover, aspectRatio = 4f / 3f, targetLongEdge = 800,
        hint = "建议 4:3 横图",
        onPicked = remember(model, imgCheckVer) { { onCoverPicked(model, imgCheckVer, it) } }, onPickImage = onPickCover,
    )

    SimpleFormRow("包含内容", required = false) { IncludesFieldRow(form, model) }
    SimpleFormRow("描述", required = false) { DescriptionFieldRow(form, model) }

    // 履约方（可同时勾选）
    val curService = state.value.serviceTypes.getOrNull(form.serviceTypeIndex)?.value ?: "both"
    // Unlike currentService above, an unresolved type falls back to both here, so with an index of
    // -1 the fulfilment section is still shown; it is hidden only for makeup.
    if (curService != "makeup") {
        Hairline(Modifier.padding(vertical = 16.rpx))
        InnerTitle("履约方（可同时勾选两类）", required = true)

        Row(Modifier.padding(horizontal = 28.rpx), verticalAlignment = Alignment.Top) {
            // The keys photographer and storeB are the same strings that bindTextOf matches in
            // defaultFulfill.
            val photogTogglePkg = remember(model) { { model.toggleFulfill("photographer") } }
            Row(Modifier.weight(1f).clickable(onClick = photogTogglePkg), verticalAlignment = Alignment.CenterVertically) {
                CheckSquare(form.fulfillPhotographer)
                Spacer(Modifier.width(12.rpx))
                Text("摄影师 · 手动派单驻店摄影师", color = Pal.ink, fontSize = 24.rpxText)
            }
        }
        Spacer(Modifier.height(12.rpx))
        Row(Modifier.padding(horizontal = 28.rpx), verticalAlignment = Alignment.Top) {
            val storeBTogglePkg = remember(model) { { model.toggleFulfill("storeB") } }
            Row(Modifier.weight(1f).clickable(onClick = storeBTogglePkg), verticalAlignment = Alignment.CenterVertically) {
                CheckSquare(form.fulfillStoreB)
                Spacer(Modifier.width(12.rpx))
                Text("摄影店 · 绑定承接店套餐", color = Pal.ink, fontSize = 24.rpxText)
            }
        }

        // The store rows are listed only while store fulfilment is checked; when it is unchecked,
        // toPayload sends an empty stores array whatever storeList still holds.
        if (form.fulfillStoreB) {
            Spacer(Modifier.height(16.rpx))
            // Each card gets its list position, and every StoreCard callback addresses the row by
            // that index in storeList.
            form.storeList.forEachIndexed { idx, item ->
                CardBox(Modifier.padding(horizontal = 24.rpx, vertical = 8.rpx)) {
                    StoreCard(item, model, idx, state.value)
                }
            }
            Box(Modifier.padding(horizontal = 24.rpx, vertical = 12.rpx), contentAlignment = Alignment.TopStart) {
                val addStorePkg = remember(model) { { model.addStore() } }
                // The 20-store limit in the label is checked by toPayload, which rejects more than
                // 20 rows at save time.
                PlainButton("＋ 添加摄影店（最多 20 家）", onClick = addStorePkg)
            }
        }
    }

    Spacer(Modifier.height(24.rpx))
}

/** 参考热门汉服套餐下拉选择 */
@Composable
fun RowScope.TemplatePicker(model: ASelfPackagesViewModel) {
  // Options follow SELF_PACKAGE_TEMPLATES order, so the index given to applyTemplate indexes that
  // list. A selectedIndex of -1 with an empty display keeps the placeholder showing, so the field
  // acts as a one-shot menu.
  val options = SELF_PACKAGE_TEMPLATES.map { "${it.name} · ¥${it.price} 起" }
  PickerField(
    options = options,
    selectedIndex = -1,
    display = "",
    onSelect = model::applyTemplate,
    placeholder = "参考热门汉服套餐，点击填入",
    modifier = Modifier.weight(1f),
  )
}

@Composable
fun RowScope.PresetPicker(presets: List<SelfPackageItem>, model: ASelfPackagesViewModel) {
  val options = presets.map { "${it.name} · ${Format.formatMoney(it.price)}" }
  // The picked index is looked up in the filtered presets list, not the full list, and only the
  // preset's id is passed on; an out-of-range index does nothing.
  PickerField(
    options = options,
    selectedIndex = -1,
    display = "",
    onSelect = { index -> presets.getOrNull(index)?.let { model.applyPreset(it.id) } },
    placeholder = if (presets.isEmpty()) "暂无预设套餐" else "选择预设（生成新套餐）",
    modifier = Modifier.weight(1f),
  )
}

@Composable
fun RowScope.PackageNameField(form: SelfPackageForm, model: ASelfPackagesViewModel) {
  SimpleTextField(
    value = form.name, placeholder = "请填写套餐名称", onValueChange = { model.onField("name", it) },
    modifier = Modifier.weight(1f),
  )
}

@Composable
fun RowScope.ServiceTypePicker(
  form: SelfPackageForm,
  model: ASelfPackagesViewModel,
  state: State<ASelfPackagesViewModel.UiState>,
) {
  val panel = state.value
  val labels = panel.serviceTypes.map { it.label }
  // Labels keep serviceTypes order, so the index given to onServiceType indexes serviceTypes. With
  // an index of -1 the display is empty.
  PickerField(
    options = labels,
    selectedIndex = form.serviceTypeIndex,
    display = panel.serviceTypes.getOrNull(form.serviceTypeIndex)?.label.orEmpty(),
    onSelect = model::onServiceType,
    modifier = Modifier.weight(1f),
  )
}

@Composable
fun RowScope.PriceField(form: SelfPackageForm, model: ASelfPackagesViewModel) {
  // At save time the trimmed text must parse as a finite Double of at least 0; for example "108"
  // becomes 108.0, while "abc" or "-1" fail with the price message.
  SimpleTextField(
    value = form.price, placeholder = "元",
    onValueChange = { model.onField("price", it) }, modifier = Modifier.weight(1f),
  )
}

@Composable
fun RowScope.DurationField(form: SelfPackageForm, model: ASelfPackagesViewModel) {
  // toPayload limits the trimmed text to 20 characters.
  SimpleTextField(
    value = form.duration, placeholder = "如：2小时",
    onValueChange = { model.onField("duration", it) }, modifier = Modifier.weight(1f),
  )
}

@Composable
fun RowScope.MakeupDurationField(form: SelfPackageForm, model: ASelfPackagesViewModel) {
  // The 20-character limit in the placeholder is checked on the trimmed value by toPayload, and
  // only when the type is not photography.
  SimpleTextField(
    value = form.makeupDuration, placeholder = "选填，如：1小时（最多20字）",
    onValueChange = { model.onField("makeupDuration", it) }, modifier = Modifier.weight(1f),
  )
}

@Composable
fun RowScope.MakeupWageField(form: SelfPackageForm, model: ASelfPackagesViewModel) {
  // Blank or unparsable text becomes 0.0 at save time instead of an error, so "abc" saves as 0; a
  // negative number such as "-5" fails with the negative-wage message.
  SimpleTextField(
    value = form.makeupWage, placeholder = "元，派化妆师时默认结算",
    onValueChange = { model.onField("makeupWage", it) }, modifier = Modifier.weight(1f),
  )
}

// Row builders used inside the package panel: a preset switch row, an includes text field,
// a description text field, and the small callbacks the panel invokes on the view model.
@Composable
private fun RowScope.PresetSwitchRow(
    form: SelfPackageForm,
    model: ASelfPackagesViewModel,
    state: State<ASelfPackagesViewModel.UiState>,
) {
    Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
        Text(
            "用作新建模板，不影响上下架",
            modifier = Modifier.weight(1f),
            color = Pal.ink45,
            fontSize = rpxText(22)
        )
        // The switch is disabled while saving and for customer-service users; onPreset receives
        // the new checked value.
        Switch(
            checked = form.isPreset,
            onCheckedChange = remember(model) { { model.onPreset(it) } },
            enabled = !state.value.saving && !state.value.isCs
        )
    }
}

/**
 * onCover takes the uri first and the panel version second, the reverse of this helper's
 * parameters.
 */
private fun onCoverPicked(model: ASelfPackagesViewModel, id: Long, uri: String) {
    model.onCover(uri, id)
}

@Composable
private fun RowScope.IncludesFieldRow(form: SelfPackageForm, model: ASelfPackagesViewModel) {
    SimpleTextField(
        value = form.includes,
        placeholder = "如：底片40张 · 精修9张",
        onValueChange = remember(model) { { model.onField("includes", it) } },
        modifier = Modifier.weight(1f),
    )
}

@Composable
private fun RowScope.DescriptionFieldRow(form: SelfPackageForm, model: ASelfPackagesViewModel) {
    SimpleTextField(
        value = form.description,
        placeholder = "选填",
        onValueChange = remember(model) { { model.onField("description", it) } },
        modifier = Modifier.weight(1f),
    )
}

private fun togglePhotographerFulfill(model: ASelfPackagesViewModel) {
    model.toggleFulfill("photographer")
}

private fun toggleStoreBFulfill(model: ASelfPackagesViewModel) {
    model.toggleFulfill("storeB")
}

// Rows are addressed by position i in every model callback.
// One card per store row: header actions, store picker, load status, package picker and items.
@Composable
internal fun StoreCard(row: StoreRow, model: ASelfPackagesViewModel, i: Int, ui: ASelfPackagesViewModel.UiState) {
    // Header row with the default or backup label, a set-default action and a remove action, all
    // addressed by position i.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = if (row.isDefault) "默认店" else "备选店",
            fontSize = rpxText(26), fontWeight = FontWeight.SemiBold,
            color = if (row.isDefault) Pal.ink else Pal.ink65,
            modifier = Modifier.weight(1f),
        )
        Text(
            text = "设为默认",
            fontSize = rpxText(24), color = Pal.ink65,
            modifier = Modifier.clickable { model.setDefaultStore(i) },
        )
        Spacer(Modifier.width(rpx(16)))
        Text(
            text = "删除",
            fontSize = rpxText(24), color = Pal.danger,
            modifier = Modifier.clickable { model.removeStore(i) },
        )
    }
    // Options are coopStores names, so the picked index indexes coopStores. storeBIndex is -1 when
    // the bound store is not in coopStores; the display then shows storeBName, for example "摄影店#7"
    // from selfPackageFormFromRow for store 7 with no name.
    SimpleFormRow(label = "摄影店", required = true) {
        PickerField(
            options = ui.coopStores.map { it.second },
            selectedIndex = row.storeBIndex,
            display = row.storeBName.ifBlank { "选择摄影店" },
            onSelect = { idx -> model.pickStore(i, idx) },
            modifier = Modifier.weight(1f),
        )
    }
    // Loading text and the error with a retry button are exclusive; while loading, any old error
    // is not shown.
    if (row.loading) {
        Text("正在加载套餐...", fontSize = rpxText(24), color = Pal.ink45)
    } else if (row.loadError.isNotBlank()) {
        Text(row.loadError, fontSize = rpxText(24), color = Pal.danger)
        PlainButton("重试加载套餐", onClick = { model.retryStore(i) })
    }
    // The package picker appears only once a store id above 0 is set. When packageIndex is -1, the
    // display falls back to the stored packageName.
    if (row.storeBId > 0) {
        SimpleFormRow(label = "摄影店套餐", required = true) {
            PickerField(
                options = row.packages.map { it.name },
                selectedIndex = row.packageIndex,
                display = row.packages.getOrNull(row.packageIndex)?.name ?: row.packageName,
                onSelect = { idx -> model.pickStorePackage(i, idx) },
                placeholder = "请选择可用套餐",
                modifier = Modifier.weight(1f),
            )
        }
        // A packageIndex below 0 after a clean load covers both a package not yet chosen and a
        // bound package missing from the candidates; toPayload rejects either case.
        if (!row.loading && row.loadError.isBlank() && row.packageIndex < 0) {
            Text("原绑定套餐不可用或尚未选择，请重新选择", fontSize = rpxText(22), color = Pal.danger)
        }
    }
    // Shown when there are several items or an item id is already bound; a single item with no
    // bound id shows no picker.
    if (row.items.size > 1 || row.packageItemId != null) {
        SimpleFormRow(label = "套餐内容") {
            PickerField(
                options = row.items.map { item ->
                    val ri = item.remainingItems.sumOf { it.remain }
                    val tl = item.remainingItems.sumOf { it.total }
                    "${item.itemName.ifBlank { item.fullName.ifBlank { item.groupItemName } }} (${item.groupItemName} $ri/$tl)"
                },
                selectedIndex = row.packageItemIndex,
                display = row.packageItemName,
                onSelect = { idx -> model.pickStoreItem(i, idx) },
                placeholder = "请选择套餐内容",
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun StorePickerRow(
    row: StoreRow,
    m: ASelfPackagesViewModel,
    idx: Int,
    scope: RowScope,
) {
    PickerField(
        row.items.map { it.name },
        row.packageItemIndex,
        row.items.getOrNull(row.packageItemIndex)?.name ?: row.packageItemName, { m.pickStoreItem(idx, it) },
        "选择内容（可选）",
        modifier = with(scope) { Modifier.weight(1f) },
    )
}

/** 添加一行合作摄影店。 */
private fun addStoreAction(m: ASelfPackagesViewModel) = m.addStore()

@Composable
private fun CheckSquare(checked: Boolean) {
    // A 36 rpx rounded box: brand fill and border with a check mark when checked, white fill with
    // a light border otherwise.
    Box(
        Modifier
            .size(rpx(36))
            .background(if (checked) Pal.brand else Pal.white, RoundedCornerShape(rpx(8)))
            .border(rpx(2), if (checked) Pal.brand else Pal.ink14, RoundedCornerShape(rpx(8))),
        contentAlignment = Alignment.Center,
    ) {
        if (checked) Text("✓", color = Pal.onBrand, fontSize = rpxText(24))
    }
}

/**
 * Any code other than the three known ones is returned unchanged, so an unknown type shows its raw
 * value.
 */
fun serviceText(t: String) = when (t) {
    "makeup" -> "纯妆造"
    "photography" -> "纯摄影"
    "both" -> "妆造+摄影"
    else -> t
}

/**
 * Makeup packages always get the self-fulfilled text, whatever their fulfilment flags hold.
 */
fun bindTextOf(row: SelfPackageItem): String {
    if (row.serviceType == "makeup") return "本店自履约（纯妆造）"
    val parts = mutableListOf<String>()
    if (row.fulfillPhotographer) parts += "摄影师 · 手动派单驻店摄影师"
    // Each binding shows its name, or "摄影店#" plus its id when the name is blank, then a
    // cooperation price only when the price is non-null and above 0, then a default or backup tag;
    // bindings are joined with 、.
    if (row.fulfillStoreB) parts +=
        "摄影店 · " + row.storeBindings.joinToString("、") { b ->
            val p = b.packageItemPrice
            val price = if (p != null && p > 0.0) " 合作价¥${Format.money(p)}" else ""
            (b.storeBName.ifBlank { "摄影店#${b.storeBId}" }) + price + if (b.isDefault) "（默认）" else "（备选）"
        }
    // When neither the photographer nor the store flag is set, the result is the not-configured
    // text, and no default tag is added.
    if (parts.isEmpty()) return "未配置履约方"
    // The default tag is added after the last line, and only for the two known defaultFulfill
    // values.
    val defTag = when (row.defaultFulfill) {
        "photographer" -> "（默认：摄影师）"
        "storeB" -> "（默认：摄影店）"
        else -> ""
    }
    return parts.joinToString("\n") + defTag
}

fun selfPackageFormFromRow(
    row: SelfPackageItem,
    serviceTypes: List<ChannelOption>,
    coopStores: List<Pair<Long, String>>,
    asPreset: Boolean,
): SelfPackageForm {
    // serviceTypeIndex is -1 when no option matches. A wage of 0 or less becomes an empty string,
    // so the field shows its placeholder. asPreset forces isPreset off in the copy. For makeup
    // rows, both fulfilment flags are false and storeList is empty. A store's index is -1 when it
    // is missing from coopStores, and its name falls back to the coopStores name and then to
    // "摄影店#" plus its id.
    return SelfPackageForm(
        name = row.name,
        serviceTypeIndex = serviceTypes.indexOfFirst { it.value == row.serviceType },
        price = row.price.toString(),
        duration = row.duration,
        makeupDuration = row.makeupDuration,
        makeupWage = if (row.makeupWage > 0) row.makeupWage.toString() else "",
        isPreset = if (asPreset) false else (row.isPreset == 1),
        includes = row.includes,
        description = row.description,
        cover = row.cover,
        locations = row.locations,
        locationLimit = row.locationLimit,
        fulfillPhotographer = row.serviceType != "makeup" && row.fulfillPhotographer,
        fulfillStoreB = row.serviceType != "makeup" && row.fulfillStoreB,
        storeList = if (row.serviceType == "makeup") emptyList() else row.storeBindings.map { b ->
            val sIdx = coopStores.indexOfFirst { it.first == b.storeBId }
            val sName = b.storeBName.ifBlank {
                coopStores.firstOrNull { it.first == b.storeBId }?.second ?: "摄影店#${b.storeBId}"
            }
            StoreRow(storeBIndex = sIdx, storeBId = b.storeBId, storeBName = sName, isDefault = b.isDefault,
                packageId = b.packageId, packageItemId = b.packageItemId,
                packageName = b.packageName, packageItemName = b.packageItemName)
        },
    )
}

/**
 * Matches the bound packageId among the loaded candidates. For example, with ids [3, 5] and
 * packageId 5, pi is 1 and that package's items are used; a missing or null packageId gives -1, no
 * items and a packageItemIndex of -1. It also clears loading and loadError.
 */
fun StoreRow.withPackages(candidates: List<PackageDto>): StoreRow {
    val pi = candidates.indexOfFirst { it.id == packageId }
    val items = candidates.getOrNull(pi)?.items ?: emptyList()
    return copy(packages = candidates,
        packageIndex = pi,
        items = items,
        packageItemIndex = items.indexOfFirst { it.id == packageItemId },
        loading = false,
        loadError = "")
}

/**
 * Each require throws IllegalArgumentException with its message, so the first failing check
 * decides which error the caller sees; the order of the checks sets that priority. For example, a
 * name of only spaces fails the name check before the price is looked at.
 */
fun SelfPackageForm.toPayload(serviceType: String): JsonObject {
    val cleanName = name.trim()
    val needMakeup = serviceType != "photography"
    val cleanMakeupDuration = if (needMakeup) makeupDuration.trim() else ""
    val cleanMakeupWage = if (needMakeup) makeupWage.trim().toDoubleOrNull() ?: 0.0 else 0.0
    val priceNumber = price.trim().toDoubleOrNull()

    require(serviceType in listOf("makeup", "photography", "both")) { "请选择服务类型" }
    require(cleanName.isNotEmpty()) { "请填写套餐名称" }
    // The 40-character limit counts the UTF-16 chars of the trimmed name.
    require(cleanName.length <= 40) { "套餐名称不能超过40字" }
    require(priceNumber != null && priceNumber.isFinite() && priceNumber >= 0) { "请填写正确的套餐价格" }
    require(duration.trim().length <= 20) { "拍摄时长不能超过20字" }
    require(cleanMakeupDuration.length <= 20) { "妆造时长不能超过20字" }
    require(cleanMakeupWage.isFinite() && cleanMakeupWage >= 0) { "化妆师工资不能为负数" }

    // The fulfilment and store rules apply only to photography and both.
    if (serviceType != "makeup") {
        require(fulfillPhotographer || fulfillStoreB) { "请勾选履约方（摄影师或摄影店）" }
        // With store fulfilment checked, there must be at least one row, and every row needs a
        // store id above 0.
        require(!fulfillStoreB || (storeList.isNotEmpty() && storeList.all { it.storeBId > 0 })) { "请为每行选择摄影店" }
        if (fulfillStoreB) {
            require(storeList.size <= 20) { "最多绑定20家摄影店" }
            val selectedStoreIds = storeList.map { it.storeBId }
            require(selectedStoreIds.distinct().size == selectedStoreIds.size) { "同一摄影店不要重复添加" }
            // Zero defaults is allowed, because the payload then marks the first row as default.
            require(storeList.count { it.isDefault } <= 1) { "只能设置一家默认摄影店" }
            require(storeList.all { !it.loading }) { "摄影店套餐正在加载，请稍候" }
            require(storeList.all { it.loadError.isBlank() }) { "摄影店套餐加载失败，请先重试加载" }
            // The bound packageId must be non-null and equal the package at packageIndex, so a row
            // whose package was not found among the loaded candidates (index -1) fails here.
            require(storeList.all { store ->
                store.packageId != null &&
                    store.packages.getOrNull(store.packageIndex)?.id == store.packageId
            }) { "请为每家摄影店选择可用套餐" }
            // The package item is optional, but when an id is set it must match the item loaded at
            // packageItemIndex.
            require(storeList.all { store ->
                store.packageItemId == null ||
                    store.items.getOrNull(store.packageItemIndex)?.id == store.packageItemId
            }) { "原绑定套餐内容不可用，请重新选择" }
        }
    }

    return buildJsonObject {
        put("name", cleanName)
        put("serviceType", serviceType)
        // The require above smart-casts priceNumber to a non-null Double here.
        put("price", priceNumber)
        put("duration", duration.trim())
        put("makeupDuration", cleanMakeupDuration)
        put("makeupWage", cleanMakeupWage)
        put("includes", includes.trim())
        put("description", description.trim())
        // The cover is sent as stored, without trimming.
        put("cover", cover)
        // Locations are copied field by field in their order, and they are not validated here.
        put("locations", buildJsonArray {
            locations.forEach { location ->
                add(buildJsonObject {
                    put("address", location.address)
                    put("name", location.name)
                    put("lat", location.lat)
                    put("lng", location.lng)
                })
            }
        })
        // Non-positive limits are sent as null.
        put("locationLimit", locationLimit?.takeIf { it > 0 })
        // Makeup-only packages are stored without a fulfiller.
        put("fulfillPhotographer", serviceType != "makeup" && fulfillPhotographer)
        put("fulfillStoreB", serviceType != "makeup" && fulfillStoreB)
        // The stores array is empty for makeup packages or when store fulfilment is unchecked.
        put("stores", buildJsonArray {
            if (serviceType != "makeup" && fulfillStoreB) {
                storeList.forEachIndexed { index, store ->
                    add(buildJsonObject {
                        put("storeBId", store.storeBId)
                        put("packageId", store.packageId)
                        // A row with no item bound sends packageItemId as JSON null.
                        put("packageItemId", store.packageItemId)
                        // The first store becomes the default when none is marked.
                        put("isDefault", store.isDefault || (index == 0 && storeList.none { it.isDefault }))
                    })
                }
            }
        })
    }
}

private fun aSelfPackagesScreenState(state: State<ASelfPackagesViewModel.UiState>): ASelfPackagesViewModel.UiState {
    return state.value
}

private fun aSelfPackagesScreenSetCrop(state: MutableState<CropRequest?>, request: CropRequest) {
    state.value = request
}

private fun packagePanelState(state: State<ASelfPackagesViewModel.UiState>): ASelfPackagesViewModel.UiState {
    return state.value
}

/**
 * A panelId above 0 updates that package and reuses its id. Otherwise create runs, and the id is
 * read from result.package.id, which must be a positive long; a missing id or one of 0 or less
 * throws MissingSelfPackageId before either callback runs. Errors from create, update or setPreset
 * reach the caller.
 */
suspend fun persistSelfPackage(
    panelId: Long,
    payload: JsonObject,
    preset: Boolean,
    create: suspend (JsonObject) -> JsonElement,
    update: suspend (Long, JsonObject) -> JsonElement,
    setPreset: suspend (Long, Boolean) -> JsonElement,
    onPackageSaved: (Long) -> Unit
) {
    val savedId = if (panelId > 0L) {
        update(panelId, payload)
        panelId
    } else {
        val result = create(payload)
        // For example, a result of {"package":{"id":12}} gives 12, while a missing package object
        // or an id of 0 gives null.
        val id = ((result as? JsonObject)?.get("package") as? JsonObject)
            ?.get("id")
            ?.let { it as? JsonPrimitive }
            ?.longOrNull
            ?.takeIf { it > 0L }
        id ?: throw MissingSelfPackageId()
    }
    // onPackageSaved runs before setPreset, so the caller already has the saved id if setPreset
    // then throws.
    onPackageSaved(savedId)
    // The preset flag is written only after the package fields have been saved.
    setPreset(savedId, preset)
}
