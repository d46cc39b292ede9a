/*
 * Builds the Compose screen for a four-step new-order flow: choose a store, choose a package, fill
 * in order info, then choose payment and submit. NewOrderScreen gets a view model keyed by
 * entryUid, collects its UiState, and sends every user action back to the model, passing
 * onGoDetail along so the model can leave for order detail. The numeric step in state picks which
 * step body is drawn under the Stepper, and FooterBar moves between steps only through model.prev
 * and model.footerAction. Two overlays, the no-cooperation prompt and the pay modal, are drawn
 * whenever their state flags are set. The helper composables keep no state of their own: they
 * render the values passed in and report taps through lambdas.
 */
package com.pritarel.app.ui.neworder

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.CatalogStore
import com.pritarel.app.data.model.PackageDto
import com.pritarel.app.data.model.PackageItemDto
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.DatePickField
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.components.ModalConfirm
import com.pritarel.app.ui.components.OutlineButton
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.components.SimpleFormRow
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.components.StoreLogo
import com.pritarel.app.ui.components.TimePickField
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily
import com.pritarel.app.util.Format

/**
 * 新建约拍（4 步：选店/摄影师 → 选套餐 → 填信息 → 确认支付）。
 *
 *   - 进入页面时调用 onShow。
 *   - 0 合作摄影师 → 弹「暂无可下单的摄影店」提示（非店员角色跳转摄影店合作页）。
 *   - 支付确认弹窗。
 */
@Composable
fun NewOrderScreen(
    entryUid: Long,
    onGoDetail: (Long) -> Unit,        // 跳订单详情
    onGoCooperation: () -> Unit,       // 无合作 → 跳合作页
) {
    // The view model is stored under this key, so entering with uid 42 gives "new-order-42", and a
    // later entry with the same uid reuses that stored instance instead of creating a fresh one.
    val key = "new-order-$entryUid"
    val model: NewOrderViewModel = viewModel(key = key)
    // collectAsState recomposes the whole screen on each new UiState, so every read of state below
    // reflects the latest emission.
    val state by model.state.collectAsState()
    // The navigator is only used by the top-bar back action, which leaves the screen rather than
    // stepping back through the flow.
    val nav = ServiceLocator.navigator

    // LaunchedEffect(Unit) runs once each time this screen enters composition, not on
    // recomposition. Because the view model can outlive the composition, onShow can run again on
    // an instance that already holds state.
    LaunchedEffect(Unit) { model.onShow() }

    // 0 合作摄影师弹窗（按角色分两套文案）
    if (state.noCoopPrompted) {
        // isCs picks both the message and the confirm label, and the onConfirm lambda below reads
        // the same flag at tap time.
        val msg = if (state.isCs) "当前店铺还没有合作的摄影店，请联系店主添加合作摄影店后再下单"
        else "您还没有合作的摄影店，请先添加摄影店后再下单"
        val confirmText = if (state.isCs) "我知道了" else "去添加"
        // Both buttons dismiss the prompt through the model first. Only confirm by a non-CS user
        // also navigates to the cooperation page, so a CS user's confirm does nothing beyond
        // closing the prompt.
        ModalConfirm(
            title = "暂无可下单的摄影店",
            message = msg,
            onConfirm = {
                model.dismissNoCoopPrompt()
                if (!state.isCs) onGoCooperation()
            },
            onDismiss = { model.dismissNoCoopPrompt() },
            confirmText = confirmText, cancelText = "取消",
        )
    }
    // 支付确认弹窗
    if (state.showPayModal) {
        // With no package selected, the amount falls back to an empty string. Cancel and confirm
        // both receive onGoDetail, so the model decides whether either one leads to the order
        // detail.
        PayModal(
            amountText = state.selectedPackage?.priceText ?: "",
            orderCount = state.payOrderCount,
            paying = state.paying,
            onCancel = { model.cancelPayModal(onGoDetail) },
            onConfirm = { model.confirmPay(onGoDetail) },
        )
    }

    // The top-bar back pops the navigator straight away, while the footer's previous button goes
    // through model.prev. The two therefore differ: one leaves the page, the other moves back one
    // step.
    PageScaffold(
        title = "新建约拍",
        showBack = true,
        onBack = { nav.pop() },
        customFooter = {
            FooterBar(
                step = state.step,
                submitting = state.submitting,
                onPrev = { model.prev() },
                onAction = { model.footerAction(onGoDetail) },
            )
        },
    ) {
        // The stepper is drawn above every step body. The when below has no else branch, so a step
        // outside 1..4 shows only the stepper.
        Stepper(state.step)
        when (state.step) {
            1 -> StepStore(state, model)
            2 -> StepPackage(state, model)
            3 -> StepInfo(state, model)
            4 -> StepPay(state, model)
        }
    }
}

// The step indicator row that draws each numbered step with its label, marking the steps done or active.
@Composable private fun Stepper(step: Int) {
    // The label at index i belongs to step i + 1, matching the 1-based state.step.
    val steps = listOf("选摄影店", "选套餐", "填信息", "支付方式")
    Row(Modifier.fillMaxWidth().background(Pal.paper).padding(horizontal = rpx(40), vertical = rpx(32)), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        steps.forEachIndexed { i, name ->
            val n = i + 1
            // For step 3, steps 1 and 2 are done and show a check mark, step 3 is active and shows
            // "3", and step 4 shows "4" on the grey ink14 circle.
            val done = step > n
            val active = step == n
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                // Done and active steps share the brand fill. They differ only in the check mark
                // versus the number, and in the label colour below, which is brand only for the
                // active step.
                Box(Modifier.size(rpx(56)).clip(CircleShape).background(
                    when { done -> Pal.brand; active -> Pal.brand; else -> Pal.ink14 }
                ), contentAlignment = Alignment.Center) {
                    Text(if (done) "✓" else n.toString(), color = if (done || active) Pal.onBrand else Pal.ink45, fontSize = rpxText(26), fontWeight = FontWeight.Medium)
                }
                Spacer(Modifier.height(rpx(12)))
                Text(name, color = if (active) Pal.brand else Pal.ink45, fontSize = rpxText(22), fontWeight = if (active) FontWeight.Medium else FontWeight.Normal)
            }
        }
    }
}

/** 摄影店步骤：已合作 / 搜索全部 两个 tab。 */
@Composable
private fun StepStore(
    state: NewOrderViewModel.UiState,
    model: NewOrderViewModel,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(Pal.paper)
            .padding(horizontal = 24.rpx, vertical = 20.rpx),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Tab value 1 is the cooperating list and 2 is search-all. The value goes to switchCoopTab
        // and comes back as state.coopTab.
        for ((v, label) in listOf(1 to "已合作", 2 to "搜索全部")) {
            val on = state.coopTab == v
            Box(
                Modifier
                    .weight(1f)
                    .padding(horizontal = 8.rpx)
                    .clip(RoundedCornerShape(12.rpx))
                    .background(if (on) Pal.brand else Pal.white)
                    .clickable { model.switchCoopTab(v) }
                    .padding(vertical = 20.rpx),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (on) Pal.white else Pal.ink65,
                    fontSize = 26.rpxText,
                )
            }
        }
    }
    // Any coopTab other than 1 falls into the search branch.
    if (state.coopTab == 1) {
        // When the list is empty, the hint is shown and the loop below draws no cards.
        if (state.coopList.isEmpty()) {
            EmptyHint("暂无已合作店铺，请先到「搜索全部」申请合作")
        }
        for (item in state.coopList) {
            StoreCard(item.storeBLogo, item.storeBName, "已合作 · 点击选择") {
                // 从全部店铺中补齐地址与简介，找不到时为空串。
                val store = state.allStores.firstOrNull { it.id == item.storeBId }
                // Id, name and logo come from the cooperation item itself. Only address and intro
                // depend on the allStores lookup.
                model.selectStore(
                    item.storeBId,
                    item.storeBName,
                    item.storeBLogo,
                    store?.address ?: "",
                    store?.intro ?: "",
                )
            }
        }
    } else {
        // Each edit is reported through onKeywordChange, and onSearch is called only from the 筛选
        // button.
        SearchBar(state.keyword, { model.onKeywordChange(it) }, { model.onSearch() })
        if (state.searchList.isEmpty()) {
            EmptyHint("暂无相关摄影店，清空关键词可浏览全部")
        }
        for (store in state.searchList) {
            // Only the card whose id equals applyingStoreId is marked pending, so at most one card
            // shows 申请中 at a time.
            AllStoreCard(
                store,
                state.applyingStoreId == store.id,
                state.isCs,
                { model.selectStore(store.id, store.name, store.logo, store.address, store.intro) },
                { model.applyCoop(store.id) },
            )
        }
    }
}

/** 已合作摄影店卡片。整卡可点；tip 文案按场景由调用方给。 */
@Composable
private fun StoreCard(logo: String, name: String, tip: String, onClick: () -> Unit) {
    // The Row is clipped before clickable, so the touch ripple stays inside the rounded 16-rpx
    // corners.
    CardBox(modifier = Modifier.padding(horizontal = 24.rpx, vertical = 12.rpx)) {
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.rpx))
                .clickable { onClick() },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StoreLogo(logo, name, 56.rpx)
            Spacer(Modifier.width(20.rpx))
            Column(Modifier.weight(1f)) {
                Text(
                    name,
                    color = Pal.ink,
                    fontSize = 28.rpxText,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
                Text(tip, color = Pal.brand, fontSize = 22.rpxText)
            }
        }
    }
}

@Composable
private fun storeCardContent(
  onClick: () -> Unit,
  imageUrl: String,
  title: String,
  subtitle: String,
  cardBox: ColumnScope,
) {
  // 整卡点选门店，remember 一次回调。
  val onClickAction = remember(onClick) { { onClick() } }

  // 门店卡：一行 图 + 标题 + 副标 + 箭头
  Row(
    modifier =
      Modifier.fillMaxWidth().clickable(
        onClick = onClickAction,
      ).padding(vertical = rpx(20)),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    RemoteImage(
      url = imageUrl,
      size = rpx(96),
      shape = RoundedCornerShape(rpx(16)),
    )
    Spacer(Modifier.width(rpx(20)))
    Column(modifier = Modifier.weight(1f)) {
      Text(
        title,
        color = Pal.ink,
        fontSize = rpxText(30),
        fontFamily = serifFamily,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      Spacer(Modifier.height(rpx(6)))
      Text(subtitle, color = Pal.ink45, fontSize = rpxText(22))
    }
    // 箭头示意点卡进入详情
    Text(
      "›",
      color = Pal.ink30,
      fontSize = rpxText(36),
    )
  }
}

/**
 * Search row: the text field takes all width left over by the fixed-size 筛选 button. The field
 * holds no text of its own and shows only the keyword passed in.
 */
@Composable
private fun SearchBar(keyword: String, onKeywordChange: (String) -> Unit, onSearch: () -> Unit) {
  Row(
    Modifier.fillMaxWidth().padding(horizontal = rpx(24), vertical = rpx(16)),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // weight(1f) lets the field box stretch while the button keeps its natural width. The padding
    // comes after background, so it lies inside the white box.
    Box(
      modifier = Modifier.weight(1f).clip(RoundedCornerShape(rpx(12))).background(Pal.white)
        .padding(horizontal = rpx(24), vertical = rpx(18))
    ) {
      SimpleTextField(
        value = keyword,
        placeholder = "输入店名/地址/手机号筛选，留空浏览全部",
        onValueChange = onKeywordChange,
      )
    }
    Spacer(Modifier.width(rpx(16)))
    Box(
      modifier = Modifier.clip(RoundedCornerShape(rpx(12))).background(Pal.brand)
        .clickable { onSearch() }.padding(horizontal = rpx(32), vertical = rpx(18))
    ) { Text("筛选", color = Pal.onBrand, fontSize = rpxText(26)) }
  }
}

/**
 * One card per store. It has a select action and an apply action whose state comes from the
 * `applying` flag, the cooperation tag and the role.
 */
@Composable
private fun AllStoreCard(
  store: CatalogStore, applying: Boolean, isCs: Boolean, onSelect: () -> Unit,
  onApply: () -> Unit,
) {
  // The applying flag becomes isPending and isCs becomes isContactOwner for the content below.
  CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(12))) {
    AllStoreCardContent(store, onSelect, isPending = applying, isContactOwner = isCs, onApply)
  }
}

// Card body that lists one store in the new-order screen, with its logo, name, address
// and the action box on the right.
@Composable
private fun ColumnScope.AllStoreCardContent(
    store: CatalogStore,
    onSelect: () -> Unit,
    isPending: Boolean,
    isContactOwner: Boolean,
    onApply: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = rpx(20)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        RemoteImage(
            store.logo,
            rpx(96),
            shape = RoundedCornerShape(rpx(16)),
        )
        Spacer(Modifier.width(rpx(20)))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(store.name, color = Pal.ink, fontFamily = serifFamily, fontSize = rpxText(30),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(rpx(6)))
            // Fallback order is address, then phone, then 暂无地址. A blank address with a non-blank
            // phone shows the phone, and both blank show the placeholder.
            val addr = store.address.ifBlank { store.phone.ifBlank { "暂无地址" } }
            Text(addr, color = Pal.ink45, fontSize = rpxText(22),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        val btnShape = RoundedCornerShape(rpx(12))
        // A cooperating store gets a filled 选择 button that selects it directly. Any other store
        // gets the outlined apply button instead.
        if (store.isCoop) {
            Box(modifier = Modifier.clip(btnShape).background(Pal.brand)
                .clickable { onSelect() }
                .padding(horizontal = rpx(28), vertical = rpx(14))) {
                Text("选择", color = Pal.onBrand, fontSize = rpxText(24))
            }
        } else {
            // CS users cannot apply from here: their button reads 联系店主 and is not clickable. The
            // same holds while an application for this store is pending.
            val disabled = isPending || isContactOwner
            Box(modifier = Modifier.clip(btnShape)
                .border(rpx(2), Pal.ink08, btnShape)
                .clickable(enabled = !disabled) { onApply() }
                .padding(horizontal = rpx(28), vertical = rpx(14))) {
                // Pending is checked first, so a pending store seen by a CS user still reads 申请中.
                val label = when {
                    isPending -> "申请中"
                    isContactOwner -> "联系店主"
                    else -> "申请合作"
                }
                Text(label, color = if (disabled) Pal.ink30 else Pal.ink65, fontSize = rpxText(24))
            }
        }
    }
}

// Lays out one package card: a cover image, the package name, prices, duration,
// settlement and sales text, and a selection badge.
@Composable
internal fun ColumnScope.PackageCardContent(
    selected: Boolean,
    dto: PackageDto,
    onClick: () -> Unit,
) = Row(
    modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
        .padding(vertical = rpx(20)),
    verticalAlignment = Alignment.Top,
) {
    // The card is a full-width clickable Row: a 160-rpx cover, a weighted text column, then the
    // selection badge at the top right.
    RemoteImage(
        url = dto.cover,
        size = rpx(160),
        shape = RoundedCornerShape(rpx(16)),
    )
    Spacer(Modifier.width(rpx(20)))
    Column(modifier = Modifier.weight(1f)) {
        Text(dto.name, color = Pal.ink, fontSize = rpxText(30),
            fontWeight = FontWeight.Medium, fontFamily = serifFamily)
        Spacer(Modifier.height(rpx(10)))
        Row(verticalAlignment = Alignment.Bottom) {
            // 有起价标记时补 "起"
            val priceText = if (dto.priceFromMin) dto.priceText + " 起" else dto.priceText
            Text(priceText, color = Pal.amber, fontSize = rpxText(32),
                fontWeight = FontWeight.SemiBold)
            // A non-blank durationText wins; otherwise duration is used. When the result is empty,
            // the duration text and its spacer are both skipped.
            val dur = dto.durationText.ifBlank { dto.duration }
            if (dur.isNotEmpty()) {
                Spacer(Modifier.width(rpx(16)))
                Text(dur, color = Pal.ink45, fontSize = rpxText(22))
            }
        }
        // The settle-price line appears only when there is a settle price, and it gets the same "
        // 起" suffix rule as the customer price. For example, settlePriceText "300" with
        // settleFromMin gives 商家合约价 300 起.
        if (dto.settlePriceText.isNotEmpty()) {
            Spacer(Modifier.height(rpx(8)))
            Text(
                "商家合约价 ${dto.settlePriceText}${if (dto.settleFromMin) " 起" else ""}",
                color = Pal.amber, fontSize = rpxText(22),
            )
        }
        if (dto.includes.isNotEmpty()) {
            Spacer(Modifier.height(rpx(8)))
            Text(dto.includes, color = Pal.ink55, fontSize = rpxText(22),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.height(rpx(8)))
        // The sales count is shown on every card, including a count of zero.
        Text("已售 ${dto.sales}", color = Pal.ink30, fontSize = rpxText(22))
    }
    // The badge has a grey border in both states, and only the selected state fills it with brand
    // and a check mark.
    Box(
        modifier = Modifier.size(rpx(44)).clip(CircleShape)
            .background(if (selected) Pal.brand else Pal.white)
            .border(rpx(2), Pal.ink14, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) Text("✓", color = Pal.onBrand, fontSize = rpxText(24))
    }
}

/**
 * A null price becomes an empty string, otherwise the result of Format.formatMoney. Callers here
 * test for emptiness to hide the customer-price text.
 */
internal fun PackageItemDto.priceText(): String = price?.let { Format.formatMoney(it) } ?: ""

/**
 * When required is true, a red asterisk is placed before the label in the same row.
 */
@Composable
internal fun FormLabel(text: String, required: Boolean = false) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (required) Text("*", color = Pal.danger, fontSize = rpxText(28))
        Text(text, color = Pal.ink55, fontSize = rpxText(28))
    }
}

/**
 * Selection changes three things at once: the background (ink08), the border colour (brand) and
 * the filled radio circle.
 */
@Composable
internal fun PackageItemRow(dto: PackageItemDto, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(rpx(16)))
            .background(if (selected) Pal.ink08 else Pal.white)
            .border(rpx(2), if (selected) Pal.brand else Pal.ink14, RoundedCornerShape(rpx(16)))
            .clickable(onClick = onClick)
            .padding(rpx(20)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Radio indicator
        Box(
            modifier = Modifier
                .size(rpx(40))
                .clip(CircleShape)
                .background(if (selected) Pal.brand else Pal.white)
                .border(rpx(2), Pal.ink14, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) Text("✓", color = Pal.onBrand, fontSize = rpxText(22))
        }
        Spacer(Modifier.width(rpx(16)))
        Column(modifier = Modifier.weight(1f)) {
            Text(dto.name, color = Pal.ink, fontSize = rpxText(28))
            if (dto.includes.isNotEmpty()) {
                Spacer(Modifier.height(rpx(4)))
                Text(dto.includes, color = Pal.ink45, fontSize = rpxText(22))
            }
        }
        // The customer-price text is added only when the item has a price, because priceText
        // returns empty for a null price.
        if (dto.priceText().isNotEmpty()) {
            Text("顾客价 ${dto.priceText()}", color = Pal.amber, fontSize = rpxText(24))
        }
    }
}

// Selector between "negotiate" and "specific" shoot modes
@Composable
internal fun ShootModeRow(mode: String?, onModeChange: (String?) -> Unit) {
    // A null mode, or any value other than the two literals, leaves both options unchecked. Taps
    // always report one of the two non-null strings.
    Row(verticalAlignment = Alignment.CenterVertically) {
        RadioItem("摄影师商议", mode == "negotiate") { onModeChange("negotiate") }
        Spacer(Modifier.width(rpx(32)))
        RadioItem("指定时间", mode == "specific") { onModeChange("specific") }
    }
}

/**
 * The whole row, ring plus label, is the tap target. A checked item gets a brand ring and an
 * 18-rpx inner dot; an unchecked item gets only an ink30 ring.
 */
@Composable
private fun RadioItem(label: String, checked: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.clickable { onClick() },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(rpx(36)).clip(CircleShape).border(rpx(3), if (checked) Pal.brand else Pal.ink30, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            if (checked) Box(Modifier.size(rpx(18)).clip(CircleShape).background(Pal.brand))
        }
        Spacer(Modifier.width(rpx(12)))
        Text(label, color = Pal.ink, fontSize = rpxText(28))
    }
}

/**
 * Location choice row with a square, 8-rpx-corner check box. showAddr controls whether the
 * one-line, ellipsised address appears under the label.
 */
@Composable
internal fun LocRow(label: String, address: String, checked: Boolean, showAddr: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(rpx(16)))
            .background(if (checked) Pal.ink08 else Pal.white)
            .border(rpx(2), if (checked) Pal.brand else Pal.ink14, RoundedCornerShape(rpx(16)))
            .clickable { onClick() }.padding(rpx(20)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(rpx(40)).clip(RoundedCornerShape(rpx(8)))
                .background(if (checked) Pal.brand else Pal.white)
                .border(rpx(2), Pal.ink14, RoundedCornerShape(rpx(8))),
            contentAlignment = Alignment.Center,
        ) { if (checked) Text("✓", color = Pal.onBrand, fontSize = rpxText(22)) }
        Spacer(Modifier.width(rpx(16)))
        Column(Modifier.weight(1f)) {
            Text(label, color = Pal.ink, fontSize = rpxText(28))
            if (showAddr) {
                Spacer(Modifier.height(rpx(4)))
                Text(address, color = Pal.ink45, fontSize = rpxText(22), maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * The stepper only reports -1 or +1 and does not clamp; the caller holds and changes count. At
 * count 1 the minus button is dimmed and inert, at 10 the plus button is, and at 5 both are
 * active.
 */
@Composable
internal fun CountStepper(count: Int, onDelta: (Int) -> Unit) {
    // The buttons are disabled and greyed out at the bounds 1 and 10.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(rpx(56)).clip(RoundedCornerShape(rpx(10))).border(rpx(2), Pal.ink14, RoundedCornerShape(rpx(10)))
                .clickable(enabled = count > 1) { onDelta(-1) }, contentAlignment = Alignment.Center
        ) { Text("−", color = if (count > 1) Pal.ink else Pal.ink30, fontSize = rpxText(30)) }
        Box(Modifier.width(rpx(80)), contentAlignment = Alignment.Center) {
            Text("$count", color = Pal.ink, fontSize = rpxText(30))
        }
        Box(
            Modifier.size(rpx(56)).clip(RoundedCornerShape(rpx(10))).border(rpx(2), Pal.ink14, RoundedCornerShape(rpx(10)))
                .clickable(enabled = count < 10) { onDelta(1) }, contentAlignment = Alignment.Center
        ) { Text("＋", color = if (count < 10) Pal.ink else Pal.ink30, fontSize = rpxText(30)) }
    }
}

@Composable
private fun StepPay(state: NewOrderViewModel.UiState, model: NewOrderViewModel) {
    // Without a selected package, the payment step draws nothing at all below the stepper.
    val pkg = state.selectedPackage ?: return
    // Order summary card
    CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(20))) {
        StepPaySummary(state, pkg)
    }
    CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(12))) {
        StepPayMethods(state, model)
    }
}

/** 支付步骤的订单确认卡片：摄影店、套餐、拍摄时间与地点、订单数、顾客 */
@Composable
private fun ColumnScope.StepPaySummary(state: NewOrderViewModel.UiState, dto: PackageDto) {
    // With no selected store, the line reads 摄影店： followed by nothing.
    Text("摄影店：${state.selectedStore?.name.orEmpty()}", fontSize = rpxText(26), color = Pal.ink55)
    Spacer(Modifier.height(rpx(16)))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(dto.name, fontSize = rpxText(30), color = Pal.ink, fontFamily = serifFamily)
        Text(dto.priceText, fontSize = rpxText(30), color = Pal.amber)
    }
    // This row appears only when a package item is chosen. With a price it reads like "name（顾客价
    // X）", and without one it shows just the item name.
    state.selectedPackageItem?.let { pi ->
        Spacer(Modifier.height(rpx(12)))
        ConfirmRow("套餐内容", pi.name + if (pi.priceText().isNotEmpty()) "（顾客价 ${pi.priceText()}）" else "")
    }
    Spacer(Modifier.height(rpx(12)))
    // Only the "negotiate" mode replaces the time with 摄影师商议. Any other mode value, null included,
    // shows shootTime after the date.
    ConfirmRow("拍摄时间", "${state.shootDate} ${if (state.shootTimeMode == "negotiate") "摄影师商议" else state.shootTime}")
    Spacer(Modifier.height(rpx(12)))
    // When the package has no locations, fixed text is shown instead of the selected count.
    ConfirmRow("拍摄地点", if (state.pkgLocations.isNotEmpty()) "已选 ${state.selectedCount} 个" else "由摄影店套餐配置")
    // The order-count row is shown only for more than one order, so a single order hides it.
    if (state.orderCount > 1) {
        Spacer(Modifier.height(rpx(12)))
        ConfirmRow("订单数", "${state.orderCount} 单")
    }
    Spacer(Modifier.height(rpx(12)))
    // trim drops the separating space when the name or the phone is empty, so a name alone shows
    // no trailing space.
    ConfirmRow("顾客", (state.customerName + " " + state.customerPhone).trim())
}

/** 支付方式选择：记账（credit）或到店付款（wechat） */
@Composable
private fun ColumnScope.StepPayMethods(state: NewOrderViewModel.UiState, model: NewOrderViewModel) {
    // The two options write the literals "credit" and "wechat" through onPayMethodChange. Any
    // other payMethod value leaves both unchecked.
    InnerTitle("支付方式")
    Spacer(Modifier.height(rpx(16)))
    PayOption("记账（线下结算）", state.payMethod == "credit") { model.onPayMethodChange("credit") }
    Spacer(Modifier.height(rpx(20)))
    PayOption("到店付款（下单后确认收款）", state.payMethod == "wechat") { model.onPayMethodChange("wechat") }
}

/**
 * The value column takes the remaining width, so a long value wraps under itself while the label
 * keeps its width.
 */
@Composable
private fun ConfirmRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        Text("$label：", fontSize = rpxText(24), color = Pal.ink45)
        Text(value, fontSize = rpxText(24), color = Pal.ink, modifier = Modifier.weight(1f))
    }
}

/**
 * A tap on the radio or its label is consumed by RadioItem's own clickable, and a tap elsewhere on
 * the full-width row by the outer one. Both call the same onClick.
 */
@Composable
private fun PayOption(label: String, checked: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable { onClick() },
        verticalAlignment = Alignment.CenterVertically,
    ) { RadioItem(label, checked, onClick) }
}

/** 底部操作条：上一步 | 下一步 / 提交下单 */
@Composable
private fun FooterBar(step: Int, submitting: Boolean, onPrev: () -> Unit, onAction: () -> Unit) {
    // Steps 1 to 3 show 下一步. Step 4 shows 提交下单, or 提交中... while submitting. The primary button is
    // disabled whenever submitting is true, whatever the step.
    Row(
        Modifier
            .fillMaxWidth()
            .background(Pal.white)
            .padding(horizontal = rpx(24), vertical = rpx(16)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 第 1 步之后才显示「上一步」
        if (step > 1) {
            OutlineButton(
                text = "上一步",
                modifier = Modifier.weight(1f).padding(end = rpx(12)),
                onClick = onPrev,
            )
        }
        // Both buttons use weight(1f), so from step 2 on they split the bar evenly. On step 1 the
        // primary button fills the whole width.
        PrimaryButton(
            text = if (step < 4) "下一步" else if (submitting) "提交中..." else "提交下单",
            modifier = Modifier.weight(1f),
            enabled = !submitting,
            onClick = onAction,
        )
    }
}

/**
 * 线下收款体验弹窗。
 *
 * @param amountText 待付金额文本
 * @param orderCount 创建出的订单总数（>1 时显示「共 X 单」补充段）
 * @param paying     是否正在确认收款
 */
@Composable
private fun PayModal(
    amountText: String,
    orderCount: Int,
    paying: Boolean,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    // onDismissRequest is onCancel, so tapping outside the dialog or pressing back runs the same
    // cancel path as the 取消 button.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            payModalConfirmButton(paying, onConfirm)
        },
        dismissButton = {
            payModalDismissButton(onCancel)
        },
        title = { Text("当前暂未开通线上支付") },
        text = {
            Column {
                // 金额：48rpx、半粗、琥珀色
                Text(
                    amountText,
                    fontSize = rpxText(48),
                    fontWeight = FontWeight.SemiBold,
                    color = Pal.amber,
                )
                // The hint below is fixed text, shown whatever the amount or order count.
                Spacer(Modifier.height(rpx(16)))
                Text("线上支付暂未开通，顾客到店付款后在此确认收款", fontSize = rpxText(24), color = Pal.ink55)
                // 多笔提示
                if (orderCount > 1) {
                    // The note appears only for orderCount above 1; for example, 3 gives 共 3 单.
                    Spacer(Modifier.height(rpx(12)))
                    Text(
                        "共 $orderCount 单，本次只确认第 1 单收款，其余仍为待收款",
                        fontSize = rpxText(24),
                        color = Pal.ink45,
                    )
                }
            }
        },
        shape = RoundedCornerShape(rpx(24)),
        containerColor = Pal.white,
    )
}

/* ===================== 支付弹窗 ===================== */

// Confirm label; it can't be tapped again while the order is being submitted.
@Composable
private fun payModalConfirmButton(loading: Boolean, onConfirm: () -> Unit) {
                    // While loading, both the label and the colour change (brand30 instead of
                    // brand), and the clickable is disabled, so repeated taps do not reach
                    // onConfirm.
                    Text(
                        if (loading) "提交中..." else "确认收款",
                        color = if (loading) Pal.brand30 else Pal.brand,
                        fontSize = rpxText(28),
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier
                            .clickable(enabled = !loading) { onConfirm() }
                            .padding(horizontal = rpx(20), vertical = rpx(10)),
                    )
}

@Composable
private fun payModalDismissButton(onCancel: () -> Unit) {
                    // The cancel text has no enabled flag, so it stays tappable while a payment
                    // confirmation is in progress.
                    Text(
                        "取消",
                        color = Pal.ink45,
                        fontSize = rpxText(28),
                        modifier = Modifier
                            .clickable { onCancel() }
                            .padding(horizontal = rpx(20), vertical = rpx(10)),
                    )
}
