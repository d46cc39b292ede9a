/*
 * Renders the admin verify screen: a searchable, tabbed list of orders awaiting verification, and
 * a bottom-sheet panel for approving or rejecting the selected order. AVerifyViewModel holds all
 * data and UI flags in one state flow. The composables here collect that flow, read it and send
 * each user action back through a view model method, so they keep no state of their own. Dialogs
 * for reject reason, image preview and makeup confirmation appear whenever their flag or value in
 * the state is set. Closing them also goes through the view model.
 */
package com.pritarel.app.ui.verify

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.BottomSheet
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.ImagePreview
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.components.ModalConfirm
import com.pritarel.app.ui.components.ModalInput
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PickerField
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.components.SearchOrderField
import com.pritarel.app.ui.components.Segmented
import com.pritarel.app.ui.components.SegmentedStyle
import com.pritarel.app.ui.components.SimpleFormRow
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

// Screen composable that wires the verify view model to its reject, preview,
// makeup-confirm and panel dialogs.
@Composable
fun AVerifyScreen(entryUid: Long, openId: Long) {
    // The key includes entryUid, so each entry gets its own view model instance from the owner's
    // store and does not reuse another entry's list or form.
    val model = viewModel<AVerifyViewModel>(key = "a-verify-$entryUid")
    // collectAsState turns the state flow into Compose state, so every new UiState emission
    // recomposes this screen with the delegated value.
    val uiState by model.state.collectAsState()
    val nav = ServiceLocator.navigator

    // Keyed on Unit, the effect runs once each time this composable enters composition. If openId
    // changes while it stays composed, onShow is not called again.
    LaunchedEffect(Unit) { model.onShow(openId) }

    // A non-null showRejectInput is the id of the order being rejected. The same id goes to reject
    // along with the typed reason, so the dialog acts on the order it was opened for even if the
    // selection changes meanwhile.
    uiState.showRejectInput?.let { idv ->
        ModalInput(
            title = "核验不通过",
            message = "填写不通过的原因（顾客会看到），如：核验码截图不清晰",
            placeholder = "请填写原因（顾客会看到）",
            onConfirm = { reason -> model.reject(idv, reason) },
            onCancel = { model.closeRejectInput() },
            multiline = true,
            emptyHint = "请填写不通过的原因",
        )
    }

    // The preview stays up as long as previewUrl is non-null, and closePreview is the only way
    // this screen clears it.
    uiState.previewUrl?.let { url ->
        ImagePreview(imageUrl = url, onDismiss = { model.closePreview() })
    }

    // The view model sets this flag. Confirming calls approveWithoutMakeup, a separate path from
    // the panel's plain approve.
    if (uiState.needMakeupConfirm) {
        ModalConfirm(
            title = "尚未指派化妆师",
            message = "该订单含妆造环节但未选择化妆师。核验通过后订单将停留在「待派化妆师」，可稍后在订单详情中指派。确定现在核验通过吗？",
            onConfirm = { model.approveWithoutMakeup() },
            onDismiss = { model.dismissMakeupConfirm() },
            confirmText = "仍要通过",
        )
    }

    // The page body scrolls through its own LazyColumn, which needs a bounded height from the
    // weighted Column, so the scaffold itself is not made scrollable.
    PageScaffold(title = "核验提单", showBack = true, onBack = { nav.pop() }, scrollable = false) {
        pageContent(model, uiState)
    }

    // The panel is emitted after the scaffold, and VerifyPanel draws nothing until a detail has
    // been loaded.
    if (uiState.panelOpen) {
        VerifyPanel(model)
    }
}

// List page of the verify screen: search, the two tabs with their counts, and the order cards.
@Composable
internal fun ColumnScope.pageContent(vm: AVerifyViewModel, state: AVerifyViewModel.UiState) {
    // weight(1f) makes the list area take the height left in the parent column after the other
    // children, which gives the LazyColumn below a finite height.
    Column(Modifier.fillMaxWidth().weight(1f)) {
        SearchOrderField(
            query = state.keyword,
            onQueryChange = vm::onSearch,
            onClear = { vm.onSearch("") },
            placeholder = "搜索顾客姓名 / 手机号",
        )
        // first{} needs activeTab to equal the id of one entry in tabs, or it throws. The tab with
        // id "rejected" shows counts.rejected, and every other tab shows counts.pending. For
        // example, with counts.rejected = 3 the rejected tab reads "<name>(3)".
        Segmented(
            options = state.tabs,
            active = state.tabs.first { it.first == state.activeTab },
            label = { "${it.second}(${if (it.first == "rejected") state.counts.rejected else state.counts.pending})" },
            style = SegmentedStyle.Underline,
            onChange = { vm.onTab(it.first) },
        )
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            when {
                // The loading row appears only on a first load, when no orders are held yet.
                // During a reload, the existing cards stay visible.
                state.loading && state.orders.isEmpty() -> item(content = loadingItem)
                // The empty message depends only on the keyword: a blank keyword means there are
                // no orders, otherwise the search matched nothing.
                state.filteredOrders.isEmpty() -> item {
                    EmptyHint(text = if (state.keyword.isBlank()) "暂无订单" else "没有匹配的订单")
                }
                else -> {
                    // Keying by order id lets Compose keep each card's item state when the
                    // filtered list is reordered or narrowed. A card is marked unpassed only when
                    // verifyStatus is exactly "rejected".
                    items(state.filteredOrders, key = { it.id }) { order ->
                        VerifyOrderCard(order, unpassed = order.verifyStatus == "rejected") { vm.openDetail(order.id) }
                    }
                    // The bottom spacer follows a non-empty list only, so the empty and loading
                    // states have no trailing gap.
                    item(content = bottomSpacerItem)
                }
            }
        }
    }
}

/**
 * Small red label. A 999 rpx corner radius is larger than any chip height, so both ends come out
 * fully round. The fill is the same red at 10% alpha.
 */
@Composable internal fun RedChip(s: String) {
    Box(Modifier.background(Pal.frozenRed.copy(alpha = 0.1f), RoundedCornerShape(999.rpx))
        .padding(horizontal = 18.rpx, vertical = 6.rpx)) { Text(s, color = Pal.frozenRed, fontSize = 22.rpxText) }
}

// Bottom sheet for approving or rejecting the selected order; renders nothing without a detail.
@Composable private fun VerifyPanel(model: AVerifyViewModel) {
    // The panel collects the state itself, so it recomposes on new states independently of the
    // screen's own collection.
    val s by model.state.collectAsState()
    // Without a loaded detail the function returns before drawing anything, so an open panel shows
    // nothing until the detail arrives.
    val item = s.detail ?: return
    val form = s.form
    // remember(model) keeps the same dismiss lambda across recompositions, so BottomSheet is not
    // handed a new callback on every state change.
    BottomSheet("核验订单", onDismiss = remember(model) { { model.closePanel() } }, {
        Row(Modifier.fillMaxWidth().padding(horizontal = 24.rpx, vertical = 20.rpx),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The reject button does not submit. It opens the reason dialog for this order's id, and
        // the actual reject call happens from that dialog. Both buttons are disabled while either
        // request is in flight, so only one submission can run at a time.
        PrimaryButton(
            text = if (s.rejecting) "提交中..." else "不通过",
            modifier = Modifier.weight(1f).padding(horizontal = 8.rpx),
            enabled = !s.rejecting && !s.approving,
            onClick = remember(model, item) { { model.openRejectInput(item.id) } }
        )
        // approve takes no order id, so the order it acts on comes from the view model's own state
        // rather than from this button.
        PrimaryButton(
            text = if (s.approving) "提交中..." else "通过",
            modifier = Modifier.weight(1f).padding(horizontal = 8.rpx),
            enabled = !s.approving && !s.rejecting,
            onClick = remember(model) { { model.approve() } }
        )
        }
    }) { VerifyPanelContent(item, form, model, model.state.collectAsState()) }
}

// Content of the customer backup phone form row.
@Composable
internal fun RowScope.CustomerBackupPhoneField(
    form: AVerifyViewModel.VerifyForm,
    model: AVerifyViewModel,
) {
    // Every text field in the form writes through onForm with a field-name string. This one uses
    // "customerBackupPhone", which must match the name the view model expects.
    SimpleTextField(
        value = form.customerBackupPhone,
        placeholder = "选填",
        onValueChange = { model.onForm("customerBackupPhone", it) },
        keyboardType = KeyboardType.Phone,
        modifier = Modifier.weight(1f),
    )
}

/**
 * Form body for scheduling, remark and amount. The rows shown depend on the time mode in the form
 * and on the order's serviceType.
 */
@Composable
internal fun ColumnScope.CardBody(
    item: OrderItem,
    form: AVerifyViewModel.VerifyForm,
    model: AVerifyViewModel,
) {
    InnerTitle("化妆时间")

    SimpleFormRow("模式") {
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // first{} requires form.shootTimeMode to be "negotiate" or "specific". Any other value
            // throws while composing.
            val modes = listOf("negotiate" to "化妆师商议", "specific" to "指定时间")
            Segmented(
                options = modes,
                active = modes.first { it.first == form.shootTimeMode },
                label = { it.second },
                style = SegmentedStyle.Box,
                onChange = { model.onTimeMode(it.first) },
            )
        }
    }

    // Only "both" counts as including makeup. "photography" or an empty string count as
    // photography only, and any other serviceType sets neither flag.
    val includeCosmetic = item.serviceType == "both"
    val includePhotography = item.serviceType == "photography" || item.serviceType.isEmpty()

    // In specific mode the date and the clock are picked as two separate values into
    // form.shootDate and form.shootClock.
    if (form.shootTimeMode == "specific") {
        SimpleFormRow("化妆日期") {
            shootDatePickRow(form, model)
        }
        SimpleFormRow("具体时间") {
            shootClockPickRow(form, model)
        }
        // Makeup orders show a fixed note instead of a shooting time. A photography-only order
        // shows the date and clock joined by one space, but only once both are non-empty, so a
        // half-filled time shows no row.
        if (includeCosmetic) {
            SimpleFormRow("拍摄时间") {
                valueText("开始化妆后由顾客在订单详情与摄影师预约")
            }
        } else if (includePhotography && form.shootDate.isNotEmpty() && form.shootClock.isNotEmpty()) {
            SimpleFormRow("拍摄时间") {
                valueText("${form.shootDate} ${form.shootClock}")
            }
        }
    } else {
        // Negotiate mode picks only the date, into the same shootDate field; the clock stays empty.
        SimpleFormRow("化妆日期") { shootDatePickRowWithHint(form, model) }
        // In negotiate mode only makeup orders get the shooting-time note. Photography-only orders
        // show nothing further here.
        if (includeCosmetic) {
            SimpleFormRow("拍摄时间") {
                valueText("开始化妆后由顾客在订单详情与摄影师预约")
            }
        }
    }

    SimpleFormRow("备注") {
        SimpleTextField(
            value = form.remark,
            onValueChange = { model.onForm("remark", it) },
            placeholder = "选填",
            singleLine = false,
            minLines = 2,
            modifier = Modifier.weight(1f),
        )
    }
    // The amount is kept as the raw typed string. The decimal keyboard only shapes input, and no
    // parsing or validation happens in this composable.
    SimpleFormRow("订单金额") {
        SimpleTextField(
            value = form.amount,
            onValueChange = { model.onForm("amount", it) },
            placeholder = "￥",
            keyboardType = KeyboardType.Decimal,
            modifier = Modifier.weight(1f),
        )
    }
}

/** 改派套餐选择；自营套餐（非化妆）时再选履约方及承接摄影店 */
@Composable
internal fun ColumnScope.assignSection(model: AVerifyViewModel, state: State<AVerifyViewModel.UiState>) {
                    // assignIndex selects into assignOptions. If it is out of range, for example
                    // -1 before a pick, the display falls back to an empty string instead of
                    // throwing.
                    InnerTitle("改派套餐")
                    PickerField(
                        options = state.value.assignOptions.map { it.label },
                        selectedIndex = state.value.assignIndex,
                        display = state.value.assignOptions.getOrNull(state.value.assignIndex)
                            ?.label ?: "",
                        onSelect = { pickAssignAction(model, it) },
                    )
                    val selAssign = state.value.assignOptions.getOrNull(state.value.assignIndex)
                    // The fulfilment choice appears only for a "self" option whose serviceType is
                    // not "makeup". An option with a null option field also passes, since null is
                    // not equal to "makeup".
                    if (selAssign != null && selAssign.type == "self"
                        && selAssign.option?.serviceType != "makeup") {
                        Spacer(Modifier.height(rpx(16)))
                        Text(
                            "履约方",
                            color = Pal.ink55, fontSize = rpxText(26),
                            modifier = Modifier.padding(bottom = rpx(10)),
                        )
                        Row(horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top) {
                            // Each fulfilment button shows only when its flag on the option is
                            // true. Because both use weight(1f), a single visible button takes the
                            // full row width. The selected one is drawn in brand colours, based on
                            // fulfillType.
                            if (selAssign.option?.fulfillStoreB == true) {
                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .background(
                                            if (state.value.fulfillType == "storeB") Pal.brand else Pal.white,
                                            RoundedCornerShape(rpx(999)),
                                        )
                                        .clickable { fulfillStoreBAction(model) }
                                        .padding(vertical = rpx(14)),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text("承接摄影店", color =
                                        if (state.value.fulfillType == "storeB") Pal.onBrand else Pal.ink65,
                                        fontSize = rpxText(26))
                                }
                            }
                            if (selAssign.option?.fulfillPhotographer == true) {
                                Spacer(Modifier.width(rpx(12)))
                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .background(
                                            if (state.value.fulfillType == "photographer") Pal.brand else Pal.white,
                                            RoundedCornerShape(rpx(999)),
                                        )
                                        .clickable { fulfillPhotographerAction(model) }
                                        .padding(vertical = rpx(14)),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text("直派摄影师", color =
                                        if (state.value.fulfillType == "photographer") Pal.onBrand else Pal.ink65,
                                        fontSize = rpxText(26))
                                }
                            }
                        }
                        // The store picker appears only when storeB fulfilment is chosen and at
                        // least one binding exists. With an empty bindings list, nothing is shown.
                        if (state.value.fulfillType == "storeB"
                            && state.value.storeBindings.isNotEmpty()) {
                            Spacer(Modifier.height(rpx(16)))
                            PickerField(
                                options = state.value.storeBindings.map { it.display },
                                selectedIndex = state.value.storeBindingIndex,
                                display = state.value.storeBindings
                                    .getOrNull(state.value.storeBindingIndex)?.display
                                    ?: "",
                                onSelect = { pickStoreBindingAction(model, it) },
                                placeholder = "选择承接摄影店",
                            )
                        }
                    }
}

/**
 * Thin wrappers that forward picker and button events to the view model. "storeB" and
 * "photographer" are the same strings that assignSection compares fulfillType against.
 */
internal fun pickAssignAction(model: AVerifyViewModel, i: Int) { model.onPickAssign(i) }
internal fun fulfillStoreBAction(model: AVerifyViewModel) = model.onFulfill("storeB")
internal fun fulfillPhotographerAction(model: AVerifyViewModel) = model.onFulfill("photographer")
internal fun pickStoreBindingAction(model: AVerifyViewModel, i: Int) { model.onPickStoreBinding(i) }

@Composable
internal fun ColumnScope.makeupSection(
    model: AVerifyViewModel,
    hasMakeup: Boolean,
    state: State<AVerifyViewModel.UiState>,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        InnerTitle("指派化妆师")
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(rpx(999)))
                .background(if (hasMakeup) Pal.teal.copy(alpha = 0.12f) else Pal.danger.copy(alpha = 0.12f))
                .padding(horizontal = rpx(14), vertical = rpx(6)),
        ) {
            // hasMakeup switches the badge between "已选" in teal and "必选" in red. The tint behind
            // it uses the same colour at 12% alpha.
            Text(if (hasMakeup) "已选" else "必选", color = if (hasMakeup) Pal.teal else Pal.danger, fontSize = rpxText(20), fontWeight = FontWeight.SemiBold)
        }
    }
    // An option with id 0 stands for "don't assign"
    val options = state.value.makeupOptions.map { o ->
        if (o.id == 0L) "不指派" else "${o.name} · ${o.roleText} · ${if (o.idle) "空闲" else "今日 ${o.todayCount} 单"}"
    }
    // getOrElse gives an empty display for an out-of-range makeupIndex. The onSelect lambda is
    // remembered per model, so PickerField keeps the same callback across recompositions.
    PickerField(options = options, selectedIndex = state.value.makeupIndex, display = options.getOrElse(state.value.makeupIndex) { "" }, onSelect = remember(model) { { i: Int -> model.onPickMakeup(i) } })
    // The inline warning repeats what the confirm dialog says, so staff see before approving that
    // the order will wait for a makeup artist.
    if (!hasMakeup) Text("未指派化妆师：核验通过后订单将停留在「待派化妆师」", color = Pal.danger, fontSize = rpxText(20), modifier = Modifier.padding(top = rpx(10)))
}

private fun screenState(state: State<AVerifyViewModel.UiState>): AVerifyViewModel.UiState = state.value

/**
 * Returns the current value. Called inside a composable, this read subscribes that composable to
 * later state changes.
 */
internal fun panelState(state: State<AVerifyViewModel.UiState>): AVerifyViewModel.UiState = state.value

// Lists the verification screenshots; an uploaded one opens a preview when tapped.
@Composable
internal fun ColumnScope.ShotRows(state: State<AVerifyViewModel.UiState>, model: AVerifyViewModel) {
    InnerTitle("核验截图", false)
    // One row per shot. isNotBlank means a URL made only of whitespace also counts as not
    // uploaded, and such a row gets no tap target.
    panelState(state).shots.forEach { row ->
        Row(Modifier.fillMaxWidth().padding(vertical = rpx(12)), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { Text(row.label, color = Pal.ink, fontSize = rpxText(26)) }
            // Tapping a thumbnail sends its URL to preview, which sets the previewUrl that the
            // screen uses to open ImagePreview.
            if (row.url.isNotBlank()) RemoteImage(row.url, rpx(140), Modifier.clickable { model.preview(row.url) })
            else Text("未上传", color = Pal.ink30, fontSize = rpxText(24))
        }
    }
}

/**
 * Stored as a value of LazyItemScope content type, so it can be passed straight to item(content =
 * ...) in the list.
 */
internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
    EmptyHint("加载中...")
}

internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
    // 底部留白。
    Spacer(Modifier.height(rpx(40)))
}

/**
 * Content block for a ColumnScope. It shows a red-tinted warning box with an icon, a bold title
 * and an explanation text.
 */
internal val suspiciousWarning: @Composable ColumnScope.() -> Unit = {
    // 识别异常告警：提示店员核对套餐后再核验。
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0x14C0392B), RoundedCornerShape(rpx(16)))
            .padding(rpx(20)),
    ) {
        Text("⚠", fontSize = rpxText(32), color = Pal.danger, modifier = Modifier.padding(end = rpx(14)))
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            Text("识别异常，注意仔细核对！", fontSize = rpxText(28), color = Pal.danger, fontWeight = FontWeight.SemiBold)
            Text(
                "AI 未能可靠识别顾客购买的套餐（识别失败或仅按套餐名模糊命中），该订单的套餐由顾客手动选择。请仔细比对团购截图中的门店、套餐名称、价格与订单套餐是否一致，再决定是否核验通过",
                fontSize = rpxText(24),
                color = Pal.ink55,
                lineHeight = rpxText(36f),
            )
        }
    }
}
