/*
 * Renders a cooperation management page with four top tabs. It reads a CooperationViewModel state
 * flow (active tab, search keyword, the find, accepted and pending lists, and the ids currently
 * being applied to or removed) and sends clicks back to view-model methods. The find tab keeps its
 * own nested sub-tab choice in local remembered state, so that choice is not part of the view
 * model. Removing a partner always passes through a confirmation dialog held in screen-level
 * state. Opening a store calls the caller's onGoStoreDetail callback, while back navigation goes
 * through the ServiceLocator navigator.
 */
package com.pritarel.app.ui.cooperation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.CooperationItem
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.ModalConfirm
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily
import com.pritarel.app.util.Format

private val unusedWeight = FontWeight.Normal

/** 合作管理 (4 tab: 找合作 / 商家合作 / 个人合作 / 申请记录) + 找合作嵌搜索+列表+申请. */
@Composable
fun CooperationScreen(
    onGoStoreDetail: (Long) -> Unit,
) {
    // viewModel() scopes the instance to the current ViewModelStoreOwner, so recompositions reuse
    // the same view model and its state instead of creating a new one.
    val vm: CooperationViewModel = viewModel()
    // collectAsState makes every emission of vm.state recompose this screen, and each child tab
    // below receives the same snapshot.
    val state by vm.state.collectAsState()
    val nav = ServiceLocator.navigator

    // A Unit key runs onShow once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.onShow() }
    // Holds the accepted item awaiting confirmation; while it is non-null the dialog below is
    // shown, and setting it back to null hides the dialog.
    var removeTarget by remember { mutableStateOf<CooperationItem?>(null) }

    // On confirm the target is cleared before vm.remove is called, so the dialog closes at once
    // whatever remove does. Dismissing only clears the target and calls nothing on the view model.
    removeTarget?.let { target ->
        ModalConfirm("解除合作", "确定解除与「${target.storeBName}」的合作吗？",
            onConfirm = { removeTarget = null; vm.remove(target.id) }, onDismiss = { removeTarget = null }, confirmText = "解除", dangerConfirm = true)
    }

    PageScaffold(
        title = "合作管理",
        showBack = true,
        onBack = { nav.pop() },
    ) {
        // tab bar (主色 / 白)
        Row(
            modifier = Modifier.fillMaxWidth().background(Pal.paper).padding(horizontal = rpx(24), vertical = rpx(20)),
            horizontalArrangement = Arrangement.spacedBy(rpx(12)),
            verticalAlignment = Alignment.Top,
        ) {
            // These keys must match the branches of the when below. A click passes the key to
            // vm.switchTab, and the bar highlights the tab whose key equals state.activeTab.
            listOf("find" to "找合作", "accepted" to "商家合作", "individual" to "个人合作", "records" to "申请记录")
                .forEach { (key, name) ->
                    val active = state.activeTab == key
                    // weight(1f) gives each of the four tabs an equal share of the row width, and
                    // maxLines = 1 keeps the labels on a single line.
                    Box(
                        modifier = Modifier.weight(1f).clip(androidx.compose.foundation.shape.RoundedCornerShape(rpx(12)))
                            .background(if (active) Pal.brand else Pal.white).clickable { vm.switchTab(key) }.padding(vertical = rpx(20)),
                        contentAlignment = Alignment.Center,
                    ) { Text(name, color = if (active) Pal.white else Pal.ink65, fontSize = rpxText(24), maxLines = 1) }
                }
        }

        // Any activeTab value other than find, individual or accepted, "records" included, falls
        // through to RecordsTab.
        when (state.activeTab) {
            "find" -> FindTab(state, vm, onGoStoreDetail)
            "individual" -> PhotographerPartnerTab()
            "accepted" -> AcceptedTab(
                state = state,
                onRemove = { removeTarget = it },
                onGoStoreDetail = onGoStoreDetail,
            )
            else -> RecordsTab(state)
        }
    }
}

// ─────────────────────────────────────────────────────────────
//  找合作 tab — 嵌套 sub-tab: 摄影店 / 化妆师 / 摄影师
//   - 摄影店(storeB): 搜索 + 列表 + 申请
//   - 化妆师 / 摄影师: PartnerCatalogTab
// ─────────────────────────────────────────────────────────────
@Composable
private fun FindTab(
    state: CooperationViewModel.UiState,
    vm: CooperationViewModel,
    onGoStoreDetail: (Long) -> Unit,
) {
    // The sub-tab lives in remember rather than the view model. It resets to "storeB" whenever
    // FindTab leaves composition, for example after switching to another main tab and back.
    var partnerTab by remember { mutableStateOf("storeB") }

    // sub tab bar: active 实底 brand + 白字 / 非 active 白底
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = rpx(24), vertical = rpx(12)),
        horizontalArrangement = Arrangement.spacedBy(rpx(12)),
        verticalAlignment = Alignment.Top,
    ) {
        // Unlike the main tab bar, clicks here only update the local partnerTab and never call the
        // view model.
        listOf("storeB" to "摄影店", "makeup" to "化妆师", "photographer" to "摄影师").forEach { (key, name) ->
            val active = partnerTab == key
            Box(
                modifier = Modifier.weight(1f).clip(androidx.compose.foundation.shape.RoundedCornerShape(rpx(12)))
                    .background(if (active) Pal.brand else Pal.white)
                    .clickable { partnerTab = key }.padding(vertical = rpx(16)),
                contentAlignment = Alignment.Center,
            ) { Text(name, color = if (active) Pal.white else Pal.ink65, fontSize = rpxText(24)) }
        }
    }

    // Only "storeB" shows the store search. The keys "makeup" and "photographer" are both passed
    // as-is to PartnerCatalogTab.
    if (partnerTab == "storeB") {
        FindStoreTab(state, vm, onGoStoreDetail)
    } else {
        PartnerCatalogTab(partnerTab)
    }
}

/**
 * Shows a keyword search row above the list of stores that can be applied to. Typing and searching
 * are separate: each change goes to onKeywordChange, and only the button calls onSearch.
 */
@Composable
private fun FindStoreTab(
    state: CooperationViewModel.UiState,
    vm: CooperationViewModel,
    onGoStoreDetail: (Long) -> Unit,
) {
    // 搜索行
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = rpx(24), vertical = rpx(16)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.weight(1f).clip(androidx.compose.foundation.shape.RoundedCornerShape(rpx(12)))
                .background(Pal.white).padding(horizontal = rpx(24), vertical = rpx(18))
        ) {
            SimpleTextField(value = state.keyword, onValueChange = { vm.onKeywordChange(it) }, placeholder = "搜索店名/地址/手机号")
        }
        Spacer(Modifier.width(rpx(16)))
        // 搜索按钮: 实底 brand + onBrand 文字
        Box(
            modifier = Modifier.clip(androidx.compose.foundation.shape.RoundedCornerShape(rpx(12)))
                .background(Pal.brand)
                .clickable { vm.onSearch() }.padding(horizontal = rpx(32), vertical = rpx(18))
        ) { Text("搜索", color = Pal.onBrand, fontSize = rpxText(26)) }
    }

    // When the list is empty, the wording depends on the keyword. A non-blank keyword means the
    // search found nothing, while a blank one means there are no stores left to offer. The forEach
    // below then draws no rows.
    if (state.findList.isEmpty()) {
        EmptyHint(if (state.keyword.isNotBlank()) "未找到相关摄影店" else "暂无更多可合作的摄影店")
    }
    // The whole row opens store detail with s.id, and the apply button sends the same s.id to
    // vm.apply.
    state.findList.forEach { s ->
        CardBox(modifier = Modifier.padding(horizontal = rpx(24), vertical = rpx(12))) {
            Row(
                modifier = Modifier.fillMaxWidth().clickable { onGoStoreDetail(s.id) }.padding(vertical = rpx(20)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RemoteImage(s.logo, rpx(100), shape = androidx.compose.foundation.shape.RoundedCornerShape(rpx(16)))
                Spacer(Modifier.width(rpx(20)))
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(s.name, color = Pal.ink, fontSize = rpxText(30), fontFamily = serifFamily, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    Spacer(Modifier.height(rpx(6)))
                    RatingLine(s.rating, s.reviewCount)
                    Spacer(Modifier.height(rpx(6)))
                    // This is a fallback chain. A blank address with a non-blank phone shows the
                    // phone, and if both are blank the text is 暂无地址.
                    val shown = s.address.ifBlank { s.phone.ifBlank { "暂无地址" } }
                    Text(shown, color = Pal.ink45, fontSize = rpxText(22), overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
                // Only the row whose id equals applyingStoreId is disabled and labelled 申请中. All
                // other rows stay clickable during that apply.
                val applying = state.applyingStoreId == s.id
                // 描边按钮: 透明底 + ink08 边框
                Box(
                    modifier = Modifier.clip(androidx.compose.foundation.shape.RoundedCornerShape(rpx(12)))
                        .border(rpx(2), Pal.ink08, androidx.compose.foundation.shape.RoundedCornerShape(rpx(12)))
                        .clickable(enabled = !applying) { vm.apply(s.id) }
                        .padding(horizontal = rpx(24), vertical = rpx(14)),
                    contentAlignment = Alignment.TopStart,
                ) { Text(if (applying) "申请中" else "申请合作", color = if (applying) Pal.ink30 else Pal.ink65, fontSize = rpxText(24)) }
            }
        }
    }
}

/**
 * A score above zero shows a star, the score and the review count. Zero or a negative score shows
 * 暂无评价 and ignores count.
 */
@Composable
private fun RatingLine(score: Double, count: Int) {
    if (score > 0) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("★", color = Pal.amber, fontSize = rpxText(24))
            Spacer(Modifier.width(rpx(8)))
            // The string template uses Double's default toString, so 4.5 prints as "4.5" and 4.0
            // prints as "4.0", with no rounding applied.
            Text("$score", color = Pal.amber, fontSize = rpxText(24))
            Spacer(Modifier.width(rpx(12)))
            Text("${count}条评价", color = Pal.ink45, fontSize = rpxText(22))
        }
    } else Text("暂无评价", color = Pal.ink30, fontSize = rpxText(22))
}

/**
 * Lists accepted partners. The 解除 button only hands the item to onRemove, which in
 * CooperationScreen sets the confirmation target, so nothing is removed without confirming.
 */
@Composable
private fun AcceptedTab(
    state: CooperationViewModel.UiState,
    onRemove: (CooperationItem) -> Unit, onGoStoreDetail: (Long) -> Unit,
) {
    if (state.acceptedList.isEmpty()) EmptyHint("暂无已合作店铺，去「找合作」申请吧")
    state.acceptedList.forEach { item ->
        CardBox(modifier = Modifier.padding(horizontal = rpx(24), vertical = rpx(12))) {
            // Detail navigation uses item.storeBId, the partner store's id, whereas removal uses
            // item.id, the cooperation record's id.
            Row(
                modifier = Modifier.fillMaxWidth().clickable { onGoStoreDetail(item.storeBId) }.padding(vertical = rpx(20)),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
            ) {
                RemoteImage(item.storeBLogo, rpx(100), shape = androidx.compose.foundation.shape.RoundedCornerShape(rpx(16)))
                Spacer(Modifier.width(rpx(20)))
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(item.storeBName, color = Pal.ink, fontSize = rpxText(30), fontFamily = serifFamily, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    Spacer(Modifier.height(rpx(6)))
                    // Rating and count are hard-coded to zero here, so accepted rows always show
                    // 暂无评价.
                    RatingLine(0.0, 0)
                    Spacer(Modifier.height(rpx(6)))
                    // Only chargeMode "credit" reads 记账. Every other value, including an empty or
                    // unknown one, reads 到店付款.
                    val modeText = if (item.chargeMode == "credit") "记账" else "到店付款"
                    Text("已合作 · $modeText", color = Pal.ink45, fontSize = rpxText(22))
                }
                // While this item's removal is in progress the button ignores clicks and its text
                // turns grey, but the danger-tinted border stays unchanged.
                val removing = state.removingId == item.id
                // 描边按钮: danger 0.4 透明度边框 + danger 字
                Box(
                    modifier = Modifier.clip(androidx.compose.foundation.shape.RoundedCornerShape(rpx(12)))
                        .border(rpx(2), Pal.danger.copy(alpha = 0.4f), androidx.compose.foundation.shape.RoundedCornerShape(rpx(12)))
                        .clickable(enabled = !removing) { onRemove(item) }
                        .padding(horizontal = rpx(24), vertical = rpx(14)),
                    contentAlignment = Alignment.TopStart,
                ) { Text("解除", color = if (removing) Pal.ink30 else Pal.danger, fontSize = rpxText(24)) }
            }
        }
    }
}

/**
 * Shows application records from pendingList. Unlike the other lists, these rows have no click
 * handler.
 */
@Composable
private fun RecordsTab(state: CooperationViewModel.UiState) {
    if (state.pendingList.isEmpty()) EmptyHint("暂无申请记录")
    state.pendingList.forEach { item ->
        CardBox(modifier = Modifier.padding(horizontal = rpx(24), vertical = rpx(12))) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = rpx(20)),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
            ) {
                RemoteImage(item.storeBLogo, rpx(100), shape = androidx.compose.foundation.shape.RoundedCornerShape(rpx(16)))
                Spacer(Modifier.width(rpx(20)))
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(item.storeBName, color = Pal.ink, fontSize = rpxText(30), fontFamily = serifFamily, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    Spacer(Modifier.height(rpx(6)))
                    // Format.coopStatusText maps the raw status to display text.
                    Text(Format.coopStatusText(item.status), color = Pal.ink45, fontSize = rpxText(22))
                }
            }
        }
    }
}
