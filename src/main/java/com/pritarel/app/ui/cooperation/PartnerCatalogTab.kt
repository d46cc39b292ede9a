/*
 * Shows a search bar and a list of peers for one profession, where each peer row can send a
 * cooperation invite. The tab gets a view model keyed by profession, collects its state, and binds
 * the profession to it. Each keystroke goes to onKeyword, but only the search button calls search.
 * The state fields loading, list, loadFailed, keyword and invitingId decide what is drawn.
 * CatalogRow renders one item and TagBox renders its pill labels.
 */
package com.pritarel.app.ui.cooperation

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.data.model.PhotographerCatalogItem
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

/**
 * 同行目录 Tab：搜索 + 列表，可发出合作邀请。
 * 每个 profession 独占一份 PartnerCatalogViewModel（key 按 profession 区分）。
 */
@Composable
fun PartnerCatalogTab(profession: String) {
    // Because the key includes the profession, a profession of "x" gets the key "catalog-x", so
    // each profession keeps its own view model and list within the same owner.
    val vm: PartnerCatalogViewModel = viewModel(key = "catalog-$profession")
    val state by vm.state.collectAsState()
    // This runs bindProfession on first composition and again whenever profession changes, but not
    // on ordinary recompositions.
    LaunchedEffect(profession) { vm.bindProfession(profession) }

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // 搜索条
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = rpx(24), vertical = rpx(16)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f) makes the input take all the width left after the spacer and the search
            // button.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(rpx(12)))
                    .background(Pal.white)
                    .padding(horizontal = rpx(24), vertical = rpx(18))
            ) {
                // Typing only updates the keyword, and the list is reloaded only when the search
                // button is tapped.
                SimpleTextField(
                    value = state.keyword,
                    placeholder = "搜索姓名 / 擅长风格",
                    onValueChange = vm::onKeyword,
                )
            }
            Spacer(Modifier.width(rpx(16)))
            Box(
                modifier = Modifier.clip(RoundedCornerShape(rpx(12))).background(Pal.brand).clickable { vm.search() }
                    .padding(horizontal = rpx(32), vertical = rpx(18))
            ) { Text("搜索", color = Pal.onBrand, fontSize = rpxText(26)) }
        }

        when {
            // Loading is checked first, so an empty list during a load shows the loading text. For
            // an empty list, a failed load is reported first, then a non-blank keyword gives the
            // not-found message, and otherwise the none-to-invite message is shown. In the list
            // branch, a row shows inviting only when its id equals invitingId, so at most one row
            // is in that state.
            state.loading -> EmptyHint("加载中...")
            state.list.isEmpty() -> EmptyHint(
                if (state.loadFailed) "加载失败，请稍后重试" else if (state.keyword.isNotBlank()) "未找到相关${state.professionText}" else "暂无可邀请的${state.professionText}"
            )
            else -> state.list.forEach { item ->
                CatalogRow(
                    item = item,
                    inviting = state.invitingId == item.id,
                    onInvite = { vm.invite(item.id) },
                )
            }
        }
        Spacer(Modifier.height(rpx(40)))
    }
}

/**
 * Draws one peer card with an avatar, name, tags, a stats line, an optional styles line and the
 * invite button.
 */
@Composable
private fun CatalogRow(item: PhotographerCatalogItem, inviting: Boolean, onInvite: () -> Unit) {
    CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(12))) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            RemoteImage(item.avatar, rpx(96))
            Spacer(Modifier.width(rpx(18)))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // weight(1f, false) lets a long name shrink and ellipsize to leave room for
                    // the tags, without stretching a short name, so the tags stay right after it.
                    Text(item.name, color = Pal.ink, fontSize = rpxText(28), fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, false))
                    Spacer(Modifier.width(rpx(10)))
                    TagBox(item.professionText, solid = true)
                    if (item.onDuty) { Spacer(Modifier.width(rpx(8))); TagBox("在岗", solid = false) }
                }
                Spacer(Modifier.height(rpx(6)))
                // With orderCount 3 and avgRating 4.8 this builds "接单 3 · 评分 4.8". With orderCount
                // 0 and avgRating 0 it builds only "暂无接单". The rating is appended only when it is
                // above zero.
                val meta = buildString {
                    append(if (item.orderCount > 0) "接单 ${item.orderCount}" else "暂无接单")
                    if (item.avgRating > 0) append(" · 评分 ${item.avgRating}")
                }
                Text(meta, color = Pal.ink45, fontSize = rpxText(22))
                // If styles is empty or only whitespace, the line and its spacer are skipped.
                if (item.styles.isNotBlank()) {
                    Spacer(Modifier.height(rpx(4)))
                    Text("擅长 ${item.styles}", color = Pal.ink45, fontSize = rpxText(22), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            Spacer(Modifier.width(rpx(12)))
            // 邀请合作按钮
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(rpx(999)))
                    .background(
                        when {
                            // canInvite is checked before inviting, so a full peer always looks
                            // disabled. A click calls onInvite only when the peer can be invited
                            // and no invite is in progress, so repeated taps are ignored.
                            !item.canInvite -> Pal.ink08
                            inviting -> Pal.ink45
                            else -> Pal.brand
                        },
                    )
                    .clickable { if (item.canInvite && !inviting) onInvite() }
                    .padding(horizontal = rpx(24), vertical = rpx(14)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = when {
                        // The label follows the same order as the background, but the text colour
                        // depends only on canInvite.
                        !item.canInvite -> "已满"
                        inviting -> "邀请中"
                        else -> "邀请合作"
                    },
                    color = if (item.canInvite) Pal.onBrand else Pal.ink30,
                    fontSize = rpxText(24),
                )
            }
        }
    }
}

/**
 * A solid tag uses the brand background with white text, while a non-solid tag uses a light
 * background with darker text. rpx(999) rounds both ends into a pill.
 */
@Composable
private fun TagBox(text: String, solid: Boolean) {
    Box(
        modifier = Modifier
            .background(if (solid) Pal.brand else Pal.ink08, RoundedCornerShape(rpx(999)))
            .padding(horizontal = rpx(14), vertical = rpx(4))
    ) {
        Text(text, color = if (solid) Pal.white else Pal.ink65, fontSize = rpxText(20))
    }
}
