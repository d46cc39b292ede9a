package com.pritarel.app.ui.neworder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.StoreLogo
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

/** 摄影店步骤：已合作 / 搜索全部 两个 tab。 */
@Composable
internal fun StepStore(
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
        // Tab keys are plain Ints: 1 is the partnered list, 2 is search. Only value 1 is checked
        // below, so any other value shows the search view.
        for ((v, label) in listOf(1 to "已合作", 2 to "搜索全部")) {
            val on = state.coopTab == v
            // Outer padding sits before clip and background, leaving an 8.rpx gap between the two
            // equal-weight tabs. The inner vertical padding sits inside the coloured area, so it
            // sets the tab's height.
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
    if (state.coopTab == 1) {
        // The hint only adds to an empty list. The loop below then draws nothing.
        if (state.coopList.isEmpty()) {
            EmptyHint("暂无已合作店铺，请先到「搜索全部」申请合作")
        }
        for (item in state.coopList) {
            StoreCard(item.storeBLogo, item.storeBName, "已合作 · 点击选择") {
                // 从全部店铺中补齐地址与简介，找不到时为空串。
                val store = state.allStores.firstOrNull { it.id == item.storeBId }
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
        SearchBar(state.keyword, { model.onKeywordChange(it) }, { model.onSearch() })
        if (state.searchList.isEmpty()) {
            EmptyHint("暂无相关摄影店，清空关键词可浏览全部")
        }
        for (store in state.searchList) {
            // Only the card whose id equals applyingStoreId gets the applying flag. When that id
            // matches no listed store, no card is marked.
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
    CardBox(modifier = Modifier.padding(horizontal = 24.rpx, vertical = 12.rpx)) {
        // Clip comes before clickable so the press ripple keeps the rounded corners.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.rpx))
                .clickable { onClick() },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StoreLogo(logo, name, 56.rpx)
            Spacer(Modifier.width(20.rpx))
            // Weight gives the text column the width left after the logo and spacer. maxLines
            // keeps a long name to one line.
            Column(Modifier.weight(1f)) {
                Text(
                    name,
                    color = Pal.ink,
                    fontSize = 28.rpxText,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                    maxLines = 1,
                )
                Text(tip, color = Pal.brand, fontSize = 22.rpxText)
            }
        }
    }
}
