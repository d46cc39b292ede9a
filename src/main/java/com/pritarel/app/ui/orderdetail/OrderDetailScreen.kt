/*
 * Renders an order's detail page and the dialogs it opens, all driven by one view model whose
 * UiState flow is collected once and passed down as a State. The page first binds the view model
 * to the order and loads it. Cards then render from the loaded order, the package info, the
 * photographer, the makeup partners, the photos and the review. Boolean flags in UiState decide
 * which of the dispatch, makeup, edit and unverify dialogs are drawn on top of the page. Some
 * transient dialog flags stay in local remembered state instead of the view model, such as the
 * review reply in the review card and the pay, cancel and reshoot dialogs in ActionBar.
 */
package com.pritarel.app.ui.orderdetail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.ModalInput
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.InfoRow
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.components.OrderProgressBar
import com.pritarel.app.util.Format
import com.pritarel.app.ui.components.PlainButton
import com.pritarel.app.ui.components.PrimaryButton
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.pritarel.app.core.AppEvents
import com.pritarel.app.ui.components.RemoteImage
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.MutableState
import com.pritarel.app.ui.nav.AppNavigator
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.serifFamily
import com.pritarel.app.ui.components.ModalConfirm
import com.pritarel.app.ui.components.OutlineButton
import androidx.compose.foundation.layout.RowScope
import com.pritarel.app.ui.components.DatePickField
import com.pritarel.app.ui.components.PickerField
import com.pritarel.app.ui.components.TimePickField

/** 订单详情页：详情卡片、底部操作栏，及派单 / 化妆师 / 修改 / 撤回核验弹窗。每个页面实例一个 view model。 */
@Composable
fun OrderDetailScreen(entryUid: Long, orderId: Long) {
    // The key includes entryUid, so each entry into this screen gets its own view model from the
    // store owner, even when the same order is opened twice.
    val vm: OrderDetailViewModel = viewModel(key = "order-detail-$entryUid")
    // The State object itself is passed to children rather than its value, so each child reads the
    // latest snapshot when it recomposes.
    val state = vm.state.collectAsState()
    val navigator = ServiceLocator.navigator
    val context = LocalContext.current
    // Runs on first composition and again whenever orderId changes, calling bind before loadDetail
    // each time.
    LaunchedEffect(orderId) { vm.bind(orderId); vm.loadDetail() }

    PageScaffold(
        title = "订单详情",
        showBack = true,
        onBack = { popBack(navigator) },
        customFooter = { actionBarSection(vm, state, context) },
    ) { pageContent(context, state, vm) }

    // The dialogs are drawn after the scaffold and only while their UiState flag is set;
    // dismissing one calls back into the view model, which is expected to clear that flag.
    if (state.value.showDispatchPicker) AlertDialog(
        onDismissRequest = { vm.closeDispatchPicker() },
        title = OrderDetailSingletons.dispatchPickerTitle,
        text = { PartnerPickerContent(state, vm) },
        confirmButton = OrderDetailSingletons.dispatchPickerConfirm,
        dismissButton = { CancelButton(vm) },
    )
    // onDismissRequest receives the lambda built by closeMakeupPickerAction, which just calls
    // closeMakeupPicker.
    if (state.value.showMakeupPicker) AlertDialog(
        onDismissRequest = vm.closeMakeupPickerAction(),
        title = { MakeupArtistTitle(state) },
        text = { makeupPartnerSection(vm, state) },
        confirmButton = OrderDetailSingletons.makeupPickerConfirm,
        dismissButton = { closeMakeupPickerButton(vm) },
    )
    if (state.value.editing) EditSheet(vm, state.value)
    // state.value.order is read when the user confirms, not when the dialog opens, so the
    // navigation after unverify uses the order current at that moment.
    if (state.value.showUnverify) ModalInput(
        title = "撤回核验",
        message = "撤回后订单回到待核验，需重新核验。",
        placeholder = "请填写撤回原因",
        onConfirm = { r -> confirmUnverify(vm, state.value.order, navigator, r) },
        onCancel = { onCloseUnverify(vm) },
        emptyHint = "请填写撤回原因",
    )
}

// Scrollable list of resident photographers; tapping one dispatches the order to them.
@Composable
private fun PartnerPickerContent(state: State<OrderDetailViewModel.UiState>, vm: OrderDetailViewModel) {
    // The height is capped and the column scrolls, so a long partner list stays inside the dialog.
    Column(
        modifier            = Modifier.fillMaxWidth()
            .heightIn(max = rpx(600))
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The loading text wins over the empty message, so an empty list is only reported as empty
        // once loading has finished.
        when {
            state.value.partnersLoading -> Text(
                text     = "加载中...",
                fontSize = rpxText(26),
                color    = Pal.ink45,
            )
            state.value.partners.isEmpty() -> Text(
                text    = "暂无驻店摄影师，请先在「合作管理 → 摄影师」中添加并设为驻店",
                fontSize = rpxText(26),
                color   = Pal.ink45,
                lineHeight = rpxText(39f),
            )
            else -> state.value.partners.forEach { pg ->
                val displayName = pg.name.ifBlank { pg.phone }
                // The name falls back to the phone when it is blank. The whole row is clickable
                // and calls dispatch with that partner's id.
                Text(
                    text     = "$displayName（驻店 · 接单 ${pg.orderCount}）",
                    fontSize = rpxText(28),
                    color    = Pal.ink,
                    modifier = Modifier.fillMaxWidth()
                        .clickable { vm.dispatch(pg.id) }
                        .padding(vertical = rpx(22)),
                )
            }
        }
    }
}

@Composable
private fun CancelButton(vm: OrderDetailViewModel) {
    Text(
        text     = "取消",
        fontSize = rpxText(28),
        color    = Pal.ink45,
        modifier = Modifier
            .clickable { vm.closeDispatchPicker() }
            .padding(horizontal = rpx(20)),
    )
}

@Composable
private fun OrderDetailViewModel.closeMakeupPickerAction(): () -> Unit = { closeMakeupPicker() }

@Composable
private fun MakeupArtistTitle(state: State<OrderDetailViewModel.UiState>) {
    // A null or non-positive makeupArtistId counts as unassigned. For example, null becomes 0,
    // which gives the "指派化妆师" title.
    val hasMakeup = (state.value.order?.makeupArtistId ?: 0L) > 0L
    Text(
        text       = if (hasMakeup) "更换化妆师" else "指派化妆师",
        fontSize   = rpxText(32),
        fontWeight = FontWeight.SemiBold,
        color      = Pal.ink,
    )
}

@Composable
private fun ColumnScope.pageContent(
    context: Context,
    state: State<OrderDetailViewModel.UiState>,
    model: OrderDetailViewModel,
) {
    // Until the order arrives, the body shows the loading hint only while loading is true;
    // otherwise it stays empty, for example after a failed load.
    val order = state.value.order
    if (order == null) {
        if (state.value.loading) EmptyHint("加载中...")
        return
    }

    StatusHeader(
        Format.orderStatusText(order),
        order.orderNo,
        { copyOrder(context, order) },
    )

    // 拍摄进度
    val steps = Format.orderProgressSteps(order.status)
    // No progress card is drawn for statuses that Format.orderProgressSteps maps to an empty list.
    if (steps.isNotEmpty()) {
        CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(24))) {
            InnerTitle("拍摄进度")
            OrderProgressBar(steps)
        }
    }

    CardBox(Modifier.padding(horizontal = rpx(24)).padding(bottom = rpx(24))) {
        InnerTitle("基本信息")
        InfoRow(label = "摄影店", value = order.storeBName)
        InfoRow(label = "套餐", value = order.packageName)
        InfoRow(
            label = "套餐内容",
            value = order.packageItemName.ifBlank { state.value.packageInfo?.includes ?: "" }.ifBlank { "-" },
        )
        InfoRow(
            label = "拍摄时长",
            value = (state.value.packageInfo?.duration ?: "").ifBlank { "-" },
        )
        InfoRow(
            label = "顾客",
            value = (order.customerName + " " + order.customerPhone).trim(),
        )
        if (order.customerWechat.isNotEmpty()) InfoRow("顾客微信号", order.customerWechat)
        if (order.customerBackupPhone.isNotEmpty()) InfoRow("备用手机号", order.customerBackupPhone)
        InfoRow(label = "备注", value = order.remark.ifBlank { "无" })
    }

    CardBox(Modifier.padding(horizontal = rpx(24)).padding(bottom = rpx(24))) {
        InnerTitle("拍摄信息")
        if (order.makeupTime.isNotEmpty()) InfoRow("化妆时间", order.makeupTime)
        // Makeup-only orders have no shoot, so the shoot time row is hidden for serviceType
        // "makeup".
        if (order.serviceType != "makeup") InfoRow("拍摄时间", Format.shootTimeText(order.shootTime))
        if (order.expireAt.isNotEmpty()) InfoRow("有效期至", order.expireAt)
    }

    CardBox(Modifier.padding(horizontal = rpx(24)).padding(bottom = rpx(24))) {
        AmountSection(order)
    }

    // 总店直派单：有 storeAPackageId 且 storeBId 仍为 0
    val isStoreADispatchPendingOrder =
        order.storeAPackageId != null && (order.storeBId ?: 0L) == 0L
    // Example: serviceType "photo" with status "pending_shoot" sets both flags. The card then
    // shows the "改派摄影师" button and the complete-service button. With "pending_dispatch", only the
    // dispatch button appears.
    if (isStoreADispatchPendingOrder) {
        // A makeup-only order never gets the dispatch action, but can still get the complete
        // action in the listed statuses.
        val serviceRequiresStoreB = order.serviceType != "makeup"
        val showAction = serviceRequiresStoreB &&
            (order.status == "pending_dispatch" || order.status == "pending_shoot" || order.status == "arrived")
        val showExtra = listOf("pending_shoot", "pending_select", "pending_retouch").contains(order.status)
        if (showAction || showExtra) {
            CardBox(Modifier.padding(horizontal = rpx(24)).padding(bottom = rpx(24))) {
                ContractSection(order, state, model, canDispatch = showAction, canComplete = showExtra)
            }
        }
    }

    CardBox(Modifier.padding(horizontal = rpx(24)).padding(bottom = rpx(24))) {
        PhotographerSection(order, state)
    }

    // === 分配化妆师 ===
    val currentMakeupArtistId = order.makeupArtistId ?: 0L
    // The makeup card appears when the user may assign an artist or one is already assigned, so an
    // existing assignment stays visible even without permission to change it.
    if (state.value.canDispatchMakeup || currentMakeupArtistId > 0) {
        CardBox(Modifier.padding(horizontal = rpx(24)).padding(bottom = rpx(24))) {
            MakeupSection(model, state, order, currentMakeupArtistId)
        }
    }

    CardBox(Modifier.padding(horizontal = rpx(24)).padding(bottom = rpx(24))) {
        photosContent(state.value)
    }

    CardBox(Modifier.padding(horizontal = rpx(24)).padding(bottom = rpx(24))) {
        reviewContent(model, state.value)
    }
    // The bottom spacer keeps the last card from ending under the custom footer.
    Spacer(Modifier.height(rpx(160)))
}

@Composable
private fun ColumnScope.AmountSection(item: OrderItem) {
    InnerTitle("金额信息")
    // The amount goes through Format.formatMoney, while the pay-confirm dialog in ActionBar uses
    // Format.money.
    InfoRow("订单金额", Format.formatMoney(item.amount), valueColor = Pal.ink)
    InfoRow("支付方式", Format.payMethodText(item.payMethod))
    if (item.paidAt.isNotEmpty()) InfoRow("支付时间", item.paidAt)
    InfoRow("下单时间", item.createdAt)
}

@Composable
private fun ColumnScope.ContractSection(
    item: OrderItem,
    state: State<OrderDetailViewModel.UiState>,
    model: OrderDetailViewModel,
    canDispatch: Boolean,
    canComplete: Boolean,
) {
    InnerTitle("本店履约")
    if (canDispatch) {
        // pending_dispatch 时派单，其余状态为改派
        val dispatchText = if (item.status == "pending_dispatch") "派单给驻店摄影师" else "改派摄影师"
        // The button is disabled while a dispatch request is in flight, which blocks a second
        // dispatch.
        PrimaryButton(
            text = dispatchText,
            enabled = !uiState(state).dispatching,
            onClick = { model.openDispatchPicker() },
        )
    }
    if (canComplete) {
        // The spacer separates the two buttons only when both are shown.
        if (canDispatch) Spacer(Modifier.height(rpx(16)))
        // The text switches to "提交中..." while completing. Unlike the dispatch button, this one has
        // no enabled flag here.
        PlainButton(
            text = if (uiState(state).completing) "提交中..." else "完成服务（进入待评价）",
            onClick = { model.completeService() },
        )
    }
}

@Composable
private fun ColumnScope.PhotographerSection(item: OrderItem, state: State<OrderDetailViewModel.UiState>) {
    InnerTitle("摄影师")
    val ph = uiState(state).photographer
    // Details show only when a photographer with a non-empty name was loaded. Otherwise
    // photographerId decides between the assigned-but-incomplete hint and the unassigned hint.
    if (ph != null && ph.name.isNotEmpty()) {
        InfoRow("姓名", ph.name)
        InfoRow("擅长风格", ph.styles.ifBlank { "-" })
    } else {
        // 没拉到详情时：按 photographerId 占位提示
        InfoRow("状态", if ((item.photographerId ?: 0L) > 0) "已指派（对方尚未完善资料）" else "暂未指派摄影师")
    }
}

@Composable
private fun ColumnScope.MakeupSection(model: OrderDetailViewModel, state: State<OrderDetailViewModel.UiState>, item: OrderItem, makeupId: Long) {
    InnerTitle("化妆师")
    if (makeupId > 0) {
        // 从 makeupPartners 里取名，取不到时显示编号
        val name = uiState(state).makeupPartners.firstOrNull { it.id == makeupId }?.name
            ?.takeIf { it.isNotBlank() } ?: "化妆师 #$makeupId"
        InfoRow("已指派", name)
        if (item.makeupSettlePrice != null) InfoRow("结算价", "¥${item.makeupSettlePrice}")
        if (item.makeupStartedAt.isNotEmpty()) {
            // Checks run in priority order: a positive makeupConfirmed beats a non-empty
            // makeupDoneAt, which beats merely started. The row appears only once makeupStartedAt
            // is set.
            val status = when {
                item.makeupConfirmed > 0 -> "妆造完成（顾客已签字）"
                item.makeupDoneAt.isNotEmpty() -> "已完成，待顾客签字"
                else -> "化妆中"
            }
            InfoRow("妆造状态", status)
        }
    } else {
        InfoRow("状态", "未指派化妆师")
    }
    // 满足条件即可指派或更换化妆师
    if (uiState(state).canDispatchMakeup) {
        Spacer(Modifier.height(rpx(16)))
        PrimaryButton(
            text = if (uiState(state).dispatchingMakeup) "提交中..." else if (makeupId > 0) "更换化妆师" else "指派化妆师",
            enabled = !uiState(state).dispatchingMakeup,
            onClick = { model.openMakeupPicker() },
        )
    }
}

// Card body: photos uploaded for the order, shown in a horizontally scrolling row.
@Composable
private fun ColumnScope.photosContent(state: OrderDetailViewModel.UiState) {
    InnerTitle("顾客到达的照片")
    if (state.photos.isEmpty()) {
        Text(
            text = "摄影师尚未上传照片",
            modifier = Modifier.padding(vertical = rpx(8)),
            color = Pal.ink45,
            fontSize = rpxText(24),
        )
    } else {
        // The row scrolls sideways, so any number of 160-rpx thumbnails fits without wrapping.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(rpx(12)),
            verticalAlignment = Alignment.Top,
        ) {
            state.photos.forEach { url ->
                RemoteImage(
                    url = url,
                    size = rpx(160),
                    shape = RoundedCornerShape(rpx(12)),
                )
            }
        }
        Spacer(Modifier.height(rpx(10)))
        Text("共 ${state.photos.size} 张", color = Pal.ink45, fontSize = rpxText(22))
    }
}

// Card body: the customer's review, its merchant reply, and the reply dialog when none exists yet.
@Composable
private fun ColumnScope.reviewContent(
    model: OrderDetailViewModel,
    state: OrderDetailViewModel.UiState,
) {
    InnerTitle("顾客评价")
    // The reply dialog flag lives in remember, not in UiState, so it resets when this card leaves
    // composition.
    var replyOpen by remember { mutableStateOf(false) }
    val review = state.review
    if (review == null) {
        Text(
            text = "顾客暂未评价",
            modifier = Modifier.padding(vertical = rpx(8)),
            color = Pal.ink45,
            fontSize = rpxText(24),
        )
    } else {
        // Out-of-range stars are clamped before repeating. For example, 7 renders five filled
        // stars and "5.0", and -1 renders five hollow stars and "0.0".
        val rendered = review.stars.coerceIn(0, 5)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "★".repeat(rendered) + "☆".repeat(5 - rendered),
                color = Pal.amber,
                fontSize = rpxText(26),
            )
            Spacer(Modifier.width(rpx(12)))
            Text("$rendered.0", color = Pal.ink65, fontSize = rpxText(24))
        }
        if (review.content.isNotBlank()) {
            Spacer(Modifier.height(rpx(10)))
            Text(
                text = review.content,
                color = Pal.ink,
                fontSize = rpxText(24),
                lineHeight = rpxText(36f),
            )
        }
        Spacer(Modifier.height(rpx(10)))
        // Only targetType "B" or "C" adds a suffix; any other value leaves just the name and date.
        Text(
            "${review.customerName.ifBlank { "顾客" }} · ${review.createdAt}" +
                when (review.targetType) {
                    "B" -> " · 对摄影店的评价"
                    "C" -> " · 对摄影师的评价"
                    else -> ""
                },
            color = Pal.ink45,
            fontSize = rpxText(22),
        )
        // The reply link appears only while the reply is blank, since the dialog says a submitted
        // reply cannot be edited.
        if (review.reply.isNotBlank()) {
            Spacer(Modifier.height(rpx(12)))
            Text(
                text = "商家回复：${review.reply}",
                color = Pal.ink65,
                fontSize = rpxText(23),
                lineHeight = rpxText(35f),
            )
        } else {
            Spacer(Modifier.height(rpx(12)))
            Text(
                text = "回复该评价",
                modifier = Modifier
                    .clickable { replyOpen = true }
                    .padding(top = rpx(6), bottom = rpx(6)),
                color = Pal.amber,
                fontSize = rpxText(24),
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
    if (replyOpen) {
        ModalInput(
            title = "回复顾客评价",
            message = "回复将展示在顾客评价下方，提交后不可修改。",
            placeholder = "写下你的回复",
            onConfirm = { v -> model.replyReview(v) { _, msg -> AppEvents.toast(msg) }; replyOpen = false },
            onCancel = { replyOpen = false },
            required = true,
            emptyHint = "请填写回复内容",
            confirmText = "发送",
        )
    }
}

private fun isReplyOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setReplyOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun openReply(state: MutableState<Boolean>) = setReplyOpen(state, true)

private fun submitReply(
    model: OrderDetailViewModel,
    state: MutableState<Boolean>,
    text: String,
) {
    // The dialog flag is cleared before the request, then the trimmed text is sent and the
    // callback's message is toasted.
    setReplyOpen(state, false)
    model.replyReview(text.trim()) { ok, msg ->
        AppEvents.toast(msg)
    }
}

private fun closeReply(state: MutableState<Boolean>) = setReplyOpen(state, false)

private fun confirmUnverify(
    model: OrderDetailViewModel,
    item: OrderItem?,
    navigator: AppNavigator,
    reason: String,
) {
    // After the unverify call reports back through its callback, the page navigates to the verify
    // route for the same order.
    model.unverify(reason) {
        openVerify(item, navigator)
    }
}

private fun openVerify(item: OrderItem?, navigator: AppNavigator) {
    // With a null order, nothing is navigated.
    if (item != null) navigator.replace(Route.AVerify(item.id))
}

private fun onCloseUnverify(model: OrderDetailViewModel) = model.closeUnverify()

@Composable
private fun StatusHeader(statusText: String, orderNo: String, onCopy: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Pal.heroBrush)
            .padding(horizontal = rpx(36), vertical = rpx(56)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                statusText,
                color = Pal.onBrand,
                fontSize = rpxText(44),
                fontWeight = FontWeight.SemiBold,
                fontFamily = serifFamily,
                letterSpacing = rpxText(1.76f),
            )
            Text(
                orderNo,
                modifier = Modifier.padding(top = rpx(12)),
                color = Pal.paper65,
                fontSize = rpxText(24),
            )
        }
        // A pill-shaped outline is made with a very large corner radius. Tapping it runs onCopy,
        // which the caller wires to copyOrder.
        Box(
            modifier = Modifier
                .border(rpx(1), Pal.paper.copy(alpha = 0.5f), RoundedCornerShape(rpx(999)))
                .clickable { onCopy() }
                .padding(horizontal = rpx(28), vertical = rpx(10)),
            contentAlignment = Alignment.TopStart,
        ) {
            Text("复制订单信息", color = Pal.onBrand, fontSize = rpxText(24))
        }
    }
}

// Bottom action bar for an order, plus the confirm and input dialogs it opens.
// Nothing is shown when the order allows none of the actions.
@Composable
internal fun ActionBar(state: OrderDetailViewModel.UiState, model: OrderDetailViewModel, onCopy: () -> Unit) {
    // With no loaded order, the bar renders nothing.
    val order = state.order ?: return
    val beforeShoot = Format.isBeforeShoot(order.status)
    val canVerify = order.status == "pending_payment"
    val showUnverify = state.canUnverify
    // 拍摄后、完成前（待选片 / 待修图）可申请重拍
    val canReshoot = order.status == "pending_select" || order.status == "pending_retouch"
    // The bar is hidden when none of the four conditions holds. For example, a status that is not
    // before the shoot, not "pending_payment", not reshoot-eligible and without canUnverify shows
    // no row at all.
    if (!beforeShoot && !canVerify && !showUnverify && !canReshoot) return

    // These dialog flags are local to the bar and reset if it leaves composition.
    var showPayConfirm by remember { mutableStateOf(false) }
    var showCancelConfirm by remember { mutableStateOf(false) }
    var showReshootInput by remember { mutableStateOf(false) }

    // Each shown button gets weight 1f, so two buttons split the width in half and three split it
    // in thirds.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Pal.white)
            .padding(horizontal = rpx(24), vertical = rpx(16)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (canVerify) {
            // Tapping only opens the confirm dialog; pay is called from the dialog's confirm, and
            // the button stays disabled while paying.
            PrimaryButton(
                text = if (state.paying) "提交中..." else "确认收款",
                modifier = Modifier.weight(1f).padding(horizontal = rpx(8)),
                enabled = !state.paying,
                onClick = { showPayConfirm = true }
            )
        }
        if (beforeShoot) {
            OutlineButton(
                text = "修改订单",
                modifier = Modifier.weight(1f).padding(horizontal = rpx(8)),
                onClick = { model.openEdit() }
            )
        }
        if (showUnverify) {
            OutlineButton(
                text = if (state.unverifying) "撤回中..." else "撤回核验",
                modifier = Modifier.weight(1f).padding(horizontal = rpx(8)),
                onClick = { model.openUnverify() }
            )
        }
        if (beforeShoot) {
            PlainButton(
                text = "取消订单",
                modifier = Modifier.weight(1f).padding(horizontal = rpx(8)),
                onClick = { showCancelConfirm = true }
            )
        }
        if (canReshoot) {
            OutlineButton(
                text = if (state.reshooting) "提交中..." else "申请重拍",
                modifier = Modifier.weight(1f).padding(horizontal = rpx(8)),
                onClick = { showReshootInput = true }
            )
        }
    }

    // Each confirm handler clears its flag before calling the view model, so the dialog closes
    // immediately and the view model's busy flags drive the button labels.
    if (showPayConfirm) {
        // The amount in the message comes from Format.money applied to order.amount.
        ModalConfirm("确认收款", "确认已收到顾客到店付款 ¥${Format.money(order.amount)} 吗？确认后订单将进入下一步。",
            onConfirm = { showPayConfirm = false; model.pay() },
            onDismiss = { showPayConfirm = false },
            confirmText = "确认收款")
    }
    if (showCancelConfirm) {
        ModalConfirm("取消订单", "确定取消该订单吗？",
            onConfirm = { showCancelConfirm = false; model.cancel() },
            onDismiss = { showCancelConfirm = false })
    }
    if (showReshootInput) {
        // The reason is optional per the placeholder, and the trailing positional false is passed
        // as the argument after onCancel. requestReshoot receives whatever text was entered.
        ModalInput(title = "申请重新拍摄",
            message = "确认申请重新拍摄？提交后将由摄影店审核处理。",
            placeholder = "请填写重拍原因（选填）",
            onConfirm = { reason -> showReshootInput = false; model.requestReshoot(reason) },
            onCancel = { showReshootInput = false },
            false)
    }
}

// Rows of the edit sheet that pick a package, a package item and the expiry
// date and time.

/** Package picker. Shows the form's package name, or the order's one when the form's is blank. */
@Composable
fun RowScope.EditSheetPackageField(
  state: OrderDetailViewModel.UiState,
  form: OrderDetailViewModel.EditForm,
  model: OrderDetailViewModel,
) {
  // A stale packageIndex is clamped into the list's range. For example, index 5 with three
  // packages selects index 2.
  PickerField(
    state.packages.map { it.name },
    form.packageIndex.coerceIn(0, state.packages.lastIndex),
    form.packageName.ifBlank { state.order?.packageName ?: "" },
    { model.selectPackage(it) },
  )
}

/** Package item picker over the items of the selected package. */
@Composable
fun RowScope.EditSheetPackageItemField(
  form: OrderDetailViewModel.EditForm,
  model: OrderDetailViewModel,
) {
  // The selected item index is clamped the same way against packageItems. The last argument is the
  // placeholder shown when no item name is set.
  PickerField(
    form.packageItems.map { it.name },
    form.packageItemIndex.coerceIn(0, form.packageItems.lastIndex),
    form.packageItemName,
    { model.selectPackageItem(it) },
    "请选择套餐内容",
  )
}

/** Read-only name of the first package item, shown instead of a picker. */
@Composable
fun RowScope.EditSheetPackageItemName(form: OrderDetailViewModel.EditForm) {
  // Index 0 is read directly, so callers must pass a form with at least one package item.
  Text(
    form.packageItems[0].name,
    modifier = Modifier.weight(1f),
    color = Pal.ink,
    fontSize = 28.rpxText,
  )
}

/** Expiry date and time side by side; an empty date means no expiry. */
@Composable
fun RowScope.EditSheetExpireRow(
  form: OrderDetailViewModel.EditForm,
  model: OrderDetailViewModel,
) {
  // The date and time fields each take half of this row's weight, with a 16-rpx gap between them.
  Row(
    modifier = Modifier.weight(1f),
    verticalAlignment = Alignment.Top,
  ) {
    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
      DatePickField(
        value = form.expireDate,
        placeholder = "选填，留空即永久有效",
        onValueChange = { d -> model.updateEdit { it.copy(expireDate = d) } },
      )
    }
    Spacer(Modifier.width(16.rpx))
    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
      TimePickField(
        value = form.expireTime,
        placeholder = "截止时间",
        onValueChange = { t -> model.updateEdit { it.copy(expireTime = t) } },
      )
    }
  }
}
