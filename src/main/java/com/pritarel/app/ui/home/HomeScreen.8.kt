package com.pritarel.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.StatusTag
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.Format

/**
 * 首页 — 对应 pages/home
 *  左上店铺 header（显示单门店，点击跳设置；tab 切换入口暂不要）、订单数量、
 *  订单卡列表（触底分页）、行业模块入口、底部悬浮工作台入口按钮（跳 yc/index）。
 */
@Composable
fun HomeScreen(nav: NavController) {
    var orders by remember { mutableStateOf<List<OrderItem>>(emptyList()) }
    var pageNo by remember { mutableStateOf(1) }
    var loading by remember { mutableStateOf(false) }
    var storeName by remember { mutableStateOf("\u5de5\u4f5c\u53f0") }

    // Restarts paging at page 1 and clears the list first, so the title count drops to 0 and the
    // empty hint stays hidden until the first page arrives.
    fun reload() {
        pageNo = 1
        loading = true
        orders = emptyList()
        ScopeBus.launch {
            // runCatching swallows request failures so that loading is always reset below. On
            // failure the list stays empty and the empty hint appears.
            runCatching {
                val (list, _) = HomeRepo.currentOrders(1)
                orders = list
            }
            loading = false
        }
    }

    // The loading guard drops taps while a request is in flight. Without it one page could be
    // appended twice, and the repeated orderNo keys would break the LazyColumn.
    fun loadMore() {
        if (loading) return
        val next = pageNo + 1
        loading = true
        ScopeBus.launch {
            runCatching {
                val (list, result) = HomeRepo.currentOrders(next)
                orders = orders + list
                // The page number advances only when the result holds at least PAGE_SIZE rows. A
                // shorter page leaves pageNo unchanged, so the next call asks for the same page
                // number.
                pageNo = if (result.size >= PAGE_SIZE) next else pageNo
            }
            loading = false
        }
    }

    // 门店名称（保留单门店展示，便于点击跳设置）
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once per entry into composition. The order fetch and the store
        // lookup run concurrently, and neither waits for the other.
        reload()
        ScopeBus.launch {
            val mine = ShopRepo.myShops()
            // A single store is shown whatever its isChecked flag. With several stores the checked
            // one is used. An empty list, or no checked store, falls back to the default label.
            storeName = if (mine.size == 1) mine.first().shopName
            else mine.firstOrNull { it.isChecked }?.shopName ?: "\u5de5\u4f5c\u53f0"
        }
    }

    Box(Modifier.fillMaxSize().background(Pal.bg)) {
        Column(Modifier.fillMaxSize()) {
            StatusBarSpacer()

            // ===== Header：门店名 + 工作台按钮 =====
            Column(Modifier.fillMaxWidth()) {
                // The whole row opens settings. The inner button's own clickable consumes its
                // taps, so pressing it does not also open settings.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = rpx(40))
                        .height(rpx(108))
                        .clickable { nav.push("pages/setting/index") },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        storeName,
                        color = Pal.ink,
                        fontSize = rpxText(40),
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.width(rpx(10)))
                    Text(
                        "\u25bc",
                        color = Pal.inkLight,
                        fontSize = rpxText(26),
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The weighted spacer pushes the button to the right edge, whatever the name
                    // length.
                    Spacer(Modifier.weight(1f))
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(rpx(40)))
                            .background(Pal.ink)
                            .clickable { nav.push("pages/yc/index") }
                            .padding(horizontal = rpx(26), vertical = rpx(16)),
                    ) {
                        Text(
                            "\u5de5\u4f5c\u53f0",
                            color = Color(0xFFDDDDDD),
                            fontSize = rpxText(24),
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }

            // ===== 订单列表 =====
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = rpx(20),
                    end = rpx(20),
                    top = rpx(12),
                    bottom = rpx(220),
                ),
            ) {
                // 标题：共n笔待审订单（贴上滑滚动，因 sticky 兼容问题改为普通行）
                item(key = "title") {
                    // This is a plain item, so the title scrolls away with the list.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = rpx(20), vertical = rpx(10)),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // This counts the rows loaded so far, not a server total. The repository's
                        // second return value is discarded in reload.
                        Text(
                            "\u5171 ${orders.size} \u7b14\u5f85\u5ba1\u8ba2\u5355",
                            color = Pal.ink,
                            fontSize = rpxText(30),
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.weight(1f))
                        LoadMoreHint(loading, orders.isEmpty())
                    }
                }
                // The empty hint is checked against loading, so the cleared list during reload
                // does not flash it.
                if (orders.isEmpty() && !loading) {
                    item(key = "empty") { EmptyHint("\u6682\u65e0\u8ba2\u5355") }
                }
                // orderNo is the item key and must be unique across every appended page.
                itemsIndexed(orders, key = { _, it -> it.orderNo }) { idx, it ->
                    OrderCard(it) { nav.push("pages/home-detail/index") }
                }
                // More rows load only when this footer is tapped, never from scroll position.
                item(key = "more") {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .clickable { loadMore() }
                            .padding(vertical = rpx(28)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            if (orders.size >= PAGE_SIZE) "\u52a0\u8f7d\u66f4\u591a" else "\u6ca1\u6709\u66f4\u591a\u4e86",
                            color = Pal.ink30,
                            fontSize = rpxText(20),
                        )
                    }
                }
            }

            // 底部 TabBar（保留 tab 切换入口）
            MainTabBar(nav, Tab.HOME)
        }
    }
}

@Composable
private fun OrderCard(o: OrderItem, onClick: () -> Unit) {
    // Padding comes before clip, so the gap lies outside the card. Clip comes before background
    // and clickable, so both the fill and the ripple get rounded corners.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = rpx(24), end = rpx(24), bottom = rpx(24))
            .clip(RoundedCornerShape(rpx(32)))
            .background(Pal.white)
            .clickable { onClick() },
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = rpx(28), vertical = rpx(28)),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the name only the space left beside the status tag, so a long
                // name ellipsizes instead of pushing the tag out.
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier
                            .size(rpx(50))
                            .background(Pal.brand08, RoundedCornerShape(rpx(16))),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "\u5e97",
                            color = Pal.brand,
                            fontSize = rpxText(21),
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    Text(
                        o.storeBName,
                        color = Pal.ink,
                        fontSize = rpxText(29),
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(start = rpx(14)),
                    )
                }
                Spacer(Modifier.width(rpx(16)))
                StatusTag(o.status, statusText = Format.statusTextWithDispatch(o))
            }

            Text(
                o.packageName,
                color = Pal.ink,
                fontSize = rpxText(25),
                fontWeight = FontWeight.Medium,
                lineHeight = rpxText(38),
                modifier = Modifier.padding(top = rpx(22), bottom = rpx(20)),
            )

            OrderRow("\u62cd\u6444\u65f6\u95f4", Format.shootTimeText(o.shootTime))
            // trim removes the joining space when either part is empty. With both empty the row
            // shows an empty value.
            OrderRow("\u987e\u5ba2", "${o.customerName} ${o.customerPhone}".trim())
        }

        // 底部分割金额区
        Box(Modifier.fillMaxWidth().height(rpx(1)).background(Pal.ink08))
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = rpx(28), vertical = rpx(20)),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets a long order number ellipsize while the amount keeps its full width.
            Text(
                o.orderNo,
                color = Pal.ink30,
                fontSize = rpxText(18),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Text(
                Format.formatMoney(o.amount),
                color = Pal.ink,
                fontSize = rpxText(32),
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = rpx(20)),
            )
        }
        Box(Modifier.fillMaxWidth().height(rpx(1)).background(Pal.ink08))

        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = rpx(20)),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "\u67e5\u770b\u8ba2\u5355\u8be6\u60c5 ›",
                color = Pal.brand,
                fontSize = rpxText(22),
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
private fun OrderRow(k: String, v: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = rpx(9)),
    ) {
        Text(k, color = Pal.ink45, fontSize = rpxText(22))
        Spacer(Modifier.width(rpx(24)))
        // softWrap = false keeps the value on one line next to the fixed-width label.
        Text(
            v,
            color = Pal.ink60,
            fontSize = rpxText(22),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

@Composable
private fun EmptyHint(text: String) {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = rpx(140)),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Pal.ink45, fontSize = rpxText(22))
    }
}

// 列表 header 的分页提示（最简占位）
@Composable
private fun LoadMoreHint(loading: Boolean, empty: Boolean) {
    // Only the loading state produces text. In every other state nothing is emitted.
    val txt = when {
        loading -> "\u52a0\u8f7d\u4e2d..."
        empty -> ""
        else -> ""
    }
    if (txt.isNotEmpty()) {
        Text(txt, color = Pal.ink30, fontSize = rpxText(18))
    }
}
