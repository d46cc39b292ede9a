/*
 * Renders the shop home screen in Compose: HomeScreen reads a HomeViewModel state flow, starts one
 * refresh when it enters composition, and chooses between a license review block and the
 * dashboard. The dashboard, HomeContent, stacks a header with an optional cover image, then a
 * column of cards that can be shifted up to overlap it, followed by task banners, a quick order
 * card and today's orders. Child composables receive only state values and callbacks. Every
 * navigation is a ServiceLocator.navigator lambda built in HomeScreen, so the card composables
 * hold no navigation or view model reference.
 */
package com.pritarel.app.ui.home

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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.NoticeBar
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.StatusTag
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily
import com.pritarel.app.util.Format
import com.pritarel.app.util.ImageLoader

/**
 * A Float so it can multiply the Dp line height in CdNotice, which caps the notice body height.
 */
private const val NOTICE_MAX_LINES = 4f

@Composable
fun HomeScreen() {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so the same view
    // model and its state survive recomposition.
    val vm: HomeViewModel = viewModel()
    // collectAsState recomposes the screen on each new UiState, and the delegate reads its current
    // value.
    val state by vm.state.collectAsState()
    val nav = ServiceLocator.navigator

    // Keyed on Unit, the refresh runs once when HomeScreen enters composition rather than on every
    // state change; a key that changes would rerun it.
    LaunchedEffect(Unit) { vm.refresh() }

    PageScaffold(title = "妆造店", actions = { }, showTopBar = true) {
      // Branches are checked in order, and both blocked cases also need a matching licenseStatus,
      // so a blocked state with any other status matches no branch and the scaffold body stays
      // empty.
      when {
        state.licenseBlocked && state.licenseStatus == "pending" ->
            LicenseBlock("⏳", "店铺审核中", "您的入驻申请正在平台审核中，请耐心等待。\n审核通过后即可使用全部功能。", Color(0x1A9A6B0F))
        // A blank reject reason falls back to placeholder text through ifBlank, and the action
        // switches to the Mine tab instead of pushing a page.
        state.licenseBlocked && state.licenseStatus == "rejected" ->
            LicenseBlock("❌", "审核未通过", "原因：${state.licenseRejectReason.ifBlank { "未填写" }}\n请修改后重新提交。", Color(0x1AA04840),
                actionText = "重新提交") { nav.switchTab(Route.Mine) }
        // Each lambda wraps one navigator call: tab targets use switchTab and pages use push,
        // while closing a notice goes straight to the view model by method reference.
        !state.licenseBlocked -> HomeContent(state, { nav.push(Route.NewOrder) }, { nav.switchTab(Route.Orders) }, { id -> nav.push(Route.OrderDetail(id)) }, { nav.push(Route.AVerify()) }, { nav.push(Route.ANewOrders) }, vm::closeNotice)
      }
    }
}

@Composable
private fun HomeContent(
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
    // For a non-CS account with cdEnabled true, the header keeps 150rpx of bottom padding and the
    // card column is later pulled up 64rpx, so about 86rpx of header stays visible under the
    // notices. For a CS account, or with cdEnabled false, these values drop to 56rpx and 0, and
    // nothing overlaps.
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
        // The image and both scrims use matchParentSize, which sizes them to the Box without
        // affecting its size, so the Column alone decides the header height and the image is
        // cropped to fill it.
        if (coverUrl != null) {
            AsyncImage(
                model = coverUrl,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
            // Drawn above the image in this order: first the dark scrim that keeps the white text
            // readable, then the fade toward Pal.paper so the header's lower edge blends into the
            // page.
            Box(Modifier.matchParentSize().background(overlay))
            Box(Modifier.matchParentSize().background(bottomFade))
        }
        // With no cover, this Column paints Pal.heroBrush itself. With a cover, it paints a fully
        // transparent gradient so the layers beneath show through. The background comes before the
        // padding, so the brush also fills the padded area.
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(if (s.homeCover.isBlank()) Pal.heroBrush else Brush.verticalGradient(listOf(Color.Transparent, Color.Transparent)))
                .padding(start = cardSidePad, top = cardTopPad, end = cardSidePad, bottom = bottomPad),
        ) {
            // 设置封面后背景透明，由封面图层负责
            // 问候头：eyebrow + 粗体店名（50rpx），右侧日期
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Bottom) {
                // Weight 1 gives the name column the leftover width, so the date always stays
                // visible and a long store name is cut with an ellipsis.
                Column(Modifier.weight(1f)) {
                    Text(
                        "拍摄服务工作台", color = Pal.onBrand.copy(alpha = 0.75f),
                        fontSize = 22.rpxText, letterSpacing = 4.rpxText,
                    )
                    // A blank storeName shows a fallback label instead of an empty line.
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
    // offset moves only the drawing, not the space the column occupies. Its condition is the exact
    // inverse of the one that sets overlap to 64rpx, so both checks always agree.
    Column(
        // 卡片区域上移浮在 header 底部；纯客服或 cdEnabled 关闭时不上移
        modifier = Modifier.fillMaxWidth()
            .offset(y = if (s.isCs || !s.cdEnabled) 0.dp else -overlap)
            .padding(bottom = 40.rpx),
    ) {
    // 业绩卡片：纯员工（客服）隐藏
    if (!s.isCs) StatsCard(s, onGoOrders)
    // Banners appear in a fixed order of verification, then unpaid orders, then new orders. Each
    // is shown only while its count is positive or its list is non-empty.
    if (s.pendingVerify > 0) {
        HomeTaskBanner("验", "顾客自助提单待核验（" + s.pendingVerify + "）",
            "核对线上订单截图后放行派单", "去核验", Pal.brand, onGoVerify)
    }
    // The payment and new-order banners both open the same new orders route; only their text and
    // accent differ.
    if (s.pendingPayment > 0) {
        HomeTaskBanner("付", "有 " + s.pendingPayment + " 个待支付订单，请及时确认收款",
            "顾客在店下单尚未支付，点击查看", "去处理", Pal.danger, onGoNewOrders)
    }
    // newOrders.size feeds both the title and the description, so the two counts always match.
    if (s.newOrders.isNotEmpty()) {
        HomeTaskBanner("新", "新的订单（" + s.newOrders.size + "）",
            "有 " + s.newOrders.size + " 笔非今日拍摄的新订单待处理", "去处理", Pal.amber, onGoNewOrders)
    }
    // 快捷入口：所有人可见
    QuickCard(s.isCs, onNewOrder)

    // For CS accounts the stats card and today's list are both skipped, leaving only the banners
    // and the quick card.
    if (!s.isCs) {
        HomeOrdersHeader(s.orders.size, onGoOrders)
        // The loading hint shows only when there is nothing to display yet. During a refresh with
        // orders already present, the existing cards stay visible.
        if (s.loading && s.orders.isEmpty()) EmptyHint("加载中...")
        else if (s.orders.isEmpty()) EmptyHint("今天还没有订单")
        else s.orders.forEach { item -> OrderCard(item) { onOpenOrder(item.id) } }
    }
    }
}

// Forwards the clicked order item's id.
fun homeContentItemClick(function: (Long) -> Unit, item: OrderItem) {
    function(item.id)
}

// ============================================================================
//  公告
// ============================================================================

@Composable
private fun CdNotice() {
    // The same 38.4 value sets the body line height in text units and the Dp cap below. The cap
    // therefore equals four body lines: 38.4 × 4 = 153.6rpx.
    val bodyLh = rpxText(38.4f)
    val contentMax = rpx(38.4f) * NOTICE_MAX_LINES   // 公告正文最多展示 4 行
    // Modifier order matters here. The first padding acts as an outer margin, the background and
    // border are drawn inside it, and the last padding insets the content from the border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = rpx(24), end = rpx(24), top = rpx(24))
            .background(Color(0x14A04840), RoundedCornerShape(rpx(20)))
            .border(rpx(1), Color(0x2EA04840), RoundedCornerShape(rpx(20)))
            .padding(horizontal = rpx(26), vertical = rpx(22)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The tag's border is applied before its padding, so the frame surrounds the padded label
        // text.
        val s = rpxText(22); val lh = rpxText(33f)
        Text(
            "公告",
            color = Pal.danger,
            fontSize = s, lineHeight = lh,
            modifier = Modifier
                .border(rpx(1), Color(0x66A04840), RoundedCornerShape(rpx(8)))
                .padding(horizontal = rpx(10), vertical = rpx(2))
        )
        // 正文过长时滚动
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = rpx(14))
                .heightIn(max = contentMax)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            val bodyS = rpxText(24)
            Text(
                "摄影师请使用独立的「逐梦摄影师端」App 接单与上传照片；" +
                "顾客端（选片、评价）功能暂未开放，当前可正常下单、支付与管理订单。",
                color = Pal.ink60, fontSize = bodyS, lineHeight = bodyLh
            )
        }
    }
}

@Composable
private fun StatsCard(state: HomeViewModel.UiState, onGoOrders: () -> Unit) {
    // Total weight is 1 + 1 + 1.35 = 3.35, so the spend cell gets about 40% of the width and each
    // count about 30%. The 1rpx by 64rpx boxes between them are drawn dividers.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = rpx(24), end = rpx(24), bottom = rpx(24))
            .background(Pal.white, RoundedCornerShape(rpx(32)))
            .border(rpx(1), Pal.ink06, RoundedCornerShape(rpx(32)))
            .padding(horizontal = rpx(8), vertical = rpx(32)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the two count items receive onGoOrders. The spend item gets no handler and is
        // therefore not clickable.
        StatItem(state.todayOrders.toString(), "今日订单", Modifier.weight(1f), onGoOrders)
        Box(Modifier.width(rpx(1)).height(rpx(64)).background(Pal.ink08))
        StatItem(state.pendingShoot.toString(), "待拍摄", Modifier.weight(1f), onGoOrders)
        Box(Modifier.width(rpx(1)).height(rpx(64)).background(Pal.ink08))
        // 本月消费：用小一号字 + 更大占比（1.35），不可点击
        StatItem(state.monthSpendText, "本月消费", Modifier.weight(1.35f), valueSize = 38)
    }
}

@Composable
private fun StatItem(value: String, label: String, modifier: Modifier = Modifier, onClick: (() -> Unit)? = null, valueSize: Int = 44) {
    // then() appends clickable only when a handler exists, so a null onClick adds neither a ripple
    // nor a touch target.
    Column(
        modifier = modifier.then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With softWrap false and one line, a long value stays on a single line cut with an
        // ellipsis instead of wrapping under the label.
        Text(
            value, fontSize = rpxText(valueSize), fontWeight = FontWeight.Bold,
            color = Pal.ink, maxLines = 1, softWrap = false,
            overflow = TextOverflow.Ellipsis,
        )
        Text(label, fontSize = rpxText(22), color = Pal.ink45, modifier = Modifier.padding(top = rpx(10)))
    }
}

// Tappable home task banner: icon badge, title, description and action label.
@Composable
private fun HomeTaskBanner(
    icon: String,
    title: String,
    desc: String,
    action: String,
    accent: Color,
    onClick: () -> Unit
) {
    // clickable comes after the background and border but before the inner padding, so the whole
    // rounded area, padding included, is tappable. The accent is used at 0.06 alpha for the fill
    // and 0.16 for the border.
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(start = rpx(24), end = rpx(24), bottom = rpx(20))
            .background(accent.copy(alpha = 0.06f), RoundedCornerShape(rpx(28)))
            .border(rpx(1), accent.copy(alpha = 0.16f), RoundedCornerShape(rpx(28)))
            .clickable { onClick() }
            .padding(rpx(24)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The badge uses the accent at 0.12 alpha behind a short icon text drawn in the full
        // accent color.
        Box(
            modifier = Modifier.size(rpx(72))
                .background(accent.copy(alpha = 0.12f), RoundedCornerShape(rpx(22))),
            contentAlignment = Alignment.Center
        ) {
            Text(icon, color = accent, fontSize = rpxText(28), fontWeight = FontWeight.Bold)
        }
        // Weight 1 gives the text the space between the fixed 72rpx badge and the action label,
        // which keeps its natural width.
        Column(
            modifier = Modifier.weight(1f).padding(horizontal = rpx(20)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(title, color = Pal.ink, fontSize = rpxText(25), fontWeight = FontWeight.SemiBold)
            Text(desc, color = Pal.ink45, fontSize = rpxText(20), lineHeight = rpxText(30),
                modifier = Modifier.padding(top = rpx(6)))
        }
        Text("$action ›", color = accent, fontSize = rpxText(21), fontWeight = FontWeight.SemiBold)
    }
}

// The tappable card that starts a new order, or an order placed on a customer's behalf.
@Composable
private fun QuickCard(isCs: Boolean, onNewOrder: () -> Unit) {
    // clip comes before background and clickable, so both the brush and the ripple follow the
    // 28rpx corners. The padding before clip acts as a margin outside the clipped area.
    Row(Modifier.fillMaxWidth().padding(start = 24.rpx, end = 24.rpx, bottom = 24.rpx)
        .clip(RoundedCornerShape(28.rpx)).background(Pal.heroBrush)
        .clickable(onClick = onNewOrder)
        .padding(horizontal = 28.rpx, vertical = 26.rpx),
        verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(72.rpx).background(Color.White.copy(alpha = 0.18f), RoundedCornerShape(22.rpx)), contentAlignment = Alignment.Center) {
            Text("＋", fontSize = 40.rpxText, color = Pal.onBrand)
        }
        Column(Modifier.weight(1f).padding(horizontal = 22.rpx)) {
            // Only the title depends on isCs; the click runs the same onNewOrder for both roles.
            Text(if (isCs) "代客下单" else "新建约拍", fontSize = 27.rpxText, fontWeight = FontWeight.SemiBold, color = Pal.onBrand)
            Text("快速创建顾客拍摄订单", fontSize = 20.rpxText, color = Pal.onBrand.copy(alpha = 0.75f), modifier = Modifier.padding(top = 4.rpx))
        }
        Text("›", fontSize = 42.rpxText, color = Pal.onBrand)
    }
}

// Header row of the home orders section: the title, the order count
// and the link to all orders.

@Composable
private fun HomeOrdersHeader(count: Int, onGoOrders: () -> Unit) {
    // SpaceBetween pushes the title group to the start and the link to the end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = rpx(28),
                top = rpx(20),
                end = rpx(28),
                bottom = rpx(22),
            ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "今日订单",
                color = Pal.ink,
                fontSize = rpxText(32),
                fontWeight = FontWeight.Bold,
            )
            // count is the orders.size passed from HomeContent, so it matches the cards listed
            // below it.
            Text(
                text = "共 $count 单",
                modifier = Modifier.padding(start = rpx(14)),
                color = Pal.ink40,
                fontSize = rpxText(21),
            )
        }
        // clickable is applied before the padding, so the 8rpx above and below the text is part of
        // the touch target.
        Text(
            text = "全部订单 ›",
            modifier = Modifier
                .clickable { onGoOrders() }
                .padding(vertical = rpx(8)),
            color = Pal.ink40,
            fontSize = rpxText(21),
        )
    }
}

@Composable
private fun OrderCard(o: OrderItem, onClick: () -> Unit) {
    // The card clips to 32rpx corners before its background and clickable. The whole card, divider
    // rows included, therefore opens the order with one rounded ripple.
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
                // The name row takes weight 1 so the status tag keeps its own width, and a long
                // store name ellipsizes instead of pushing the tag out.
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
                // The tag's color comes from o.status, while its label comes from
                // Format.statusTextWithDispatch, which receives the whole item.
                StatusTag(o.status, text = Format.statusTextWithDispatch(o))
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
            // trim removes the joining space when one part is empty. For an empty name and phone
            // "123", the result is "123" rather than " 123".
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
            // Weight 1 lets a long order number ellipsize while the amount on the right keeps its
            // full width.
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

        // This row is plain text inside the card, so a tap on it is handled by the card's own
        // clickable.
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

// Label in a fixed-width column, with its value taking the remaining width.
@Composable
private fun OrderRow(label: String, value: String) {
    // Top alignment keeps the label level with the first line of a value that wraps.
    Row(modifier = Modifier.fillMaxWidth().padding(top = 16.rpx), verticalAlignment = Alignment.Top) {
        // The fixed 118rpx width lines up the values of every row in a card.
        Text(label, modifier = Modifier.width(118.rpx), color = Pal.ink40, fontSize = 22.rpxText, lineHeight = 34.rpxText)
        Text(value, modifier = Modifier.weight(1f), color = Pal.ink68, fontSize = 22.rpxText, lineHeight = 34.rpxText)
    }
}

// Full-width notice block, at least 80% of the screen height, with an optional action pill.
@Composable
private fun LicenseBlock(
    icon: String, title: String, desc: String, background: Color,
    actionText: String? = null, onAction: () -> Unit = {},
) {
    // The minimum height is 80% of the configured screen height; an 800dp screen gives a block at
    // least 640dp tall.
    val screenHeightDp = LocalConfiguration.current.screenHeightDp
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = (screenHeightDp * 0.8f).dp)
            .background(background)
            .padding(horizontal = rpx(56), vertical = rpx(120)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(icon, fontSize = rpxText(96))
        Text(title, color = Pal.ink, fontSize = rpxText(38), fontWeight = FontWeight.SemiBold,
            fontFamily = serifFamily, letterSpacing = rpxText(1.52f),
            modifier = Modifier.padding(top = rpx(36), bottom = rpx(24)))
        // desc may contain line breaks, and center alignment centers each of its lines.
        Text(desc, color = Pal.ink65, fontSize = rpxText(28), lineHeight = rpxText(44.8f),
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(bottom = rpx(48)))
        // Without actionText no button is drawn, and the empty default onAction is never reached.
        if (actionText != null) {
            // A 999rpx corner radius is more than half the button height, so the ends become full
            // semicircles and the button renders as a pill.
            Box(
                modifier = Modifier
                    .background(Pal.brand, RoundedCornerShape(rpx(999)))
                    .clickable(onClick = onAction)
                    .padding(horizontal = rpx(64), vertical = rpx(22)),
            ) {
                Text(actionText, color = Pal.onBrand, fontSize = rpxText(30))
            }
        }
    }
}
