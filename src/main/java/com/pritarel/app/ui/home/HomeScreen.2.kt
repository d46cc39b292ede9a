package com.pritarel.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.NoticeBar
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.ImageLoader

@Composable
internal fun HomeContent(
    s: HomeViewModel.UiState,
    onNewOrder: () -> Unit,
    onGoOrders: () -> Unit,
    onOpenOrder: (Long) -> Unit,
    onGoVerify: () -> Unit,
    onGoNewOrders: () -> Unit,
    onCloseNotice: (Long) -> Unit,
) {
    // 仅在设置了封面时解析图片模型
    val coverUrl = if (s.homeCover.isNotBlank()) ImageLoader.modelFor(s.homeCover) else null
    // 头部横向内边距
    val cardSidePad = 32.rpx
    val cardTopPad = 56.rpx
    // 卡片与 header 重叠量：正常 64，纯客服或 cdEnabled 关闭时不重叠（0）
    val overlap = if (!s.isCs && s.cdEnabled) 64.rpx else 0.dp
    // header 底部留出被卡片覆盖的距离，避免标题被卡片挡住
    val bottomPad = if (!s.isCs && s.cdEnabled) 150.rpx else 56.rpx
    // 背景：设置了封面则用封面图 + 深色遮罩（保证文字可读）；否则用品牌渐变
    // 遮罩三段渐变：顶部 30% → 中段 34% → 底部 10%
    val overlay = Brush.verticalGradient(
        0f to Color.Black.copy(alpha = 0.30f),
        0.5f to Color.Black.copy(alpha = 0.34f),
        1f to Color.Black.copy(alpha = 0.10f),
    )
    // 覆盖层：底部 45% 起渐变到背景纸色 Pal.paper
    val bottomFade = Brush.verticalGradient(
        0.45f to Color.Transparent,
        1f to Pal.paper,
    )
    // Box 让 header 背景（图 + 遮罩）撑满 header 全高
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // The image and both gradients use matchParentSize, so they add nothing to the Box's size;
        // the Column below sets the header height and these layers stretch to it. They draw in
        // order: image, dark overlay, then the fade to paper.
        if (coverUrl != null) {
            AsyncImage(
                model = coverUrl,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
            Box(Modifier.matchParentSize().background(overlay))
            Box(Modifier.matchParentSize().background(bottomFade))
        }
        // With a cover set, the background must stay transparent or it would paint over the image
        // layers drawn before it.
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(if (s.homeCover.isBlank()) Pal.heroBrush else Brush.verticalGradient(listOf(androidx.compose.ui.graphics.Color.Transparent, androidx.compose.ui.graphics.Color.Transparent)))
                .padding(start = cardSidePad, top = cardTopPad, end = cardSidePad, bottom = bottomPad),
        ) {
            // 设置封面后背景透明，由封面图层负责
            // 问候头：eyebrow + 粗体店名（50rpx），右侧日期
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Bottom) {
                // weight(1f) gives the name the width left over after the date, so a long store
                // name is cut with an ellipsis instead of pushing the date out.
                Column(Modifier.weight(1f)) {
                    Text(
                        "拍摄服务工作台", color = Pal.onBrand.copy(alpha = 0.75f),
                        fontSize = 22.rpxText, letterSpacing = 4.rpxText,
                    )
                    Text(
                        s.storeName.ifBlank { "我的店铺" }, color = Pal.onBrand,
                        fontSize = 50.rpxText, fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 6.rpx),
                    )
                }
                // 日期：onBrand 半透明，弱化副信息
                Text(s.today, fontSize = 21.rpxText, color = Pal.onBrand.copy(alpha = 0.88f),
                    maxLines = 1,
                    modifier = Modifier.padding(start = 20.rpx, bottom = 8.rpx))
            }
            // 系统通知，可关闭
            NoticeBar(s.notices, onCloseNotice, Modifier.padding(top = 28.rpx), onBrand = true)
        }
    }

    // cdEnabled 关闭时展示 CdNotice
    if (!s.cdEnabled) CdNotice()
    // offset moves only where the cards are drawn, not the space they take, so the header's larger
    // bottom padding (150 vs 56) is what keeps the 64-high overlap from covering the notices.
    Column(
        // 卡片区域上移浮在 header 底部；纯客服或 cdEnabled 关闭时不上移
        modifier = Modifier.fillMaxWidth()
            .offset(y = if (s.isCs || !s.cdEnabled) 0.dp else -overlap)
            .padding(bottom = 40.rpx),
    ) {
    // 业绩卡片：纯员工（客服）隐藏
    if (!s.isCs) StatsCard(s, onGoOrders)
    // Banners show only for positive counts and always stack in this order: verify, payment, new
    // orders.
    if (s.pendingVerify > 0) {
        HomeTaskBanner("验", "顾客自助提单待核验（" + s.pendingVerify + "）",
            "核对线上订单截图后放行派单", "去核验", Pal.brand, onGoVerify)
    }
    if (s.pendingPayment > 0) {
        HomeTaskBanner("付", "有 " + s.pendingPayment + " 个待支付订单，请及时确认收款",
            "顾客在店下单尚未支付，点击查看", "去处理", Pal.danger, onGoNewOrders)
    }
    if (s.newOrders.isNotEmpty()) {
        HomeTaskBanner("新", "新的订单（" + s.newOrders.size + "）",
            "有 " + s.newOrders.size + " 笔非今日拍摄的新订单待处理", "去处理", Pal.amber, onGoNewOrders)
    }
    // 快捷入口：所有人可见
    QuickCard(s.isCs, onNewOrder)

    // isCs users never see the order header or list.
    if (!s.isCs) {
        HomeOrdersHeader(s.orders.size, onGoOrders)
        // The loading hint shows only while the list is still empty, so orders already shown stay
        // visible during a refresh.
        if (s.loading && s.orders.isEmpty()) EmptyHint("加载中...")
        else if (s.orders.isEmpty()) EmptyHint("今天还没有订单")
        else s.orders.forEach { item -> OrderCard(item) { onOpenOrder(item.id) } }
    }
    }
}
