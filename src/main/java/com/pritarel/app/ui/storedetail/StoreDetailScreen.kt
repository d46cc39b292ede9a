/*
 * Shows a photography store's detail page in Compose, driven by a StoreDetailViewModel that is
 * bound to a store id and then loaded. The screen collects the view model's state and shows a
 * loading hint until data arrives. It then lays out a branded header, an optional intro, contact
 * actions, the listed packages and reviews split into two groups. The private composables below
 * each draw one piece from a package DTO or a prepared review row. One remembered nullable URL,
 * set when a review image is tapped and cleared on dismiss, decides whether a full-screen image
 * preview is drawn over the page.
 */
package com.pritarel.app.ui.storedetail

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.PackageDto
import com.pritarel.app.data.model.PackageItemDto
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.ImagePreview
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.components.SectionTitle
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily
import com.pritarel.app.util.Format

/** 摄影店详情：海报头 / 店铺简介 / 联系方式 / 上架套餐 / 评价列表。 */
@Composable
fun StoreDetailScreen(entryUid: Long, storeBId: Long) {
    // The view model key includes entryUid, so each navigation entry gets its own instance even
    // when two entries show the same store, while recomposition of the same entry reuses it.
    val vm: StoreDetailViewModel = viewModel(key = "store-detail-$entryUid")
    // Delegating to collectAsState recomposes the screen on every new state value emitted by the
    // view model.
    val st by vm.state.collectAsState()
    val navigator = ServiceLocator.navigator
    val context = LocalContext.current

    // The effect runs on first composition and again whenever storeBId changes; bind must come
    // before load so that load works against the newly bound id.
    LaunchedEffect(storeBId) {
        vm.bind(storeBId)
        vm.load()
    }

    // Null means no preview is open; a non-null value makes the block after the scaffold render
    // ImagePreview.
    var previewUrl by remember { mutableStateOf<String?>(null) }

    PageScaffold("摄影店详情", true, { navigator.pop() }) {
        // The early return only leaves the scaffold's content lambda, so while loading nothing
        // else on the page is drawn, but the preview block after the scaffold is still evaluated.
        if (st.loading) {
            EmptyHint("加载中...")
            return@PageScaffold
        }
        // Copying to a local lets the null check smart-cast; when store is null the header and
        // contact cards are skipped, yet the package and review sections below still render from
        // state.
        val store = st.store
        if (store != null) {
            // —— 海报头 ——
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Pal.heroBrush)
                    .padding(horizontal = rpx(36), vertical = rpx(48)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RemoteImage(store.logo, rpx(120), shape = RoundedCornerShape(rpx(24)))
                Spacer(Modifier.width(rpx(24)))
                // Weight 1 gives this column whatever width is left after the 120 logo and 24
                // spacer, so long names and addresses wrap or ellipsize instead of pushing the row
                // wider.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        store.name,
                        color = Pal.onBrand,
                        fontSize = rpxText(40),
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = serifFamily,
                        letterSpacing = rpxText(1.6f),
                    )
                    // ifBlank treats both empty and whitespace-only addresses as missing and shows
                    // the placeholder instead.
                    Text(
                        store.address.ifBlank { "暂无地址" },
                        color = Pal.paper65,
                        fontSize = rpxText(24),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = rpx(10)),
                    )
                    Row(
                        modifier = Modifier.padding(top = rpx(14)),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // 导航按钮：门店有经纬度时进地图页
                        if (store.lat != null && store.lng != null && (store.lat != 0.0 || store.lng != 0.0)) {
                            // The guard above needs both coordinates present and not both zero, so
                            // (0.0, 12.5) shows the button while (0.0, 0.0) or a missing lng hides
                            // it.
                            Box(
                                modifier = Modifier
                                    .background(Pal.paper, RoundedCornerShape(rpx(999)))
                                    .clickable {
                                        // The location label falls back to the store name when
                                        // locationName is blank, so the map page always gets a
                                        // non-empty title if the name is set.
                                        ServiceLocator.navigator.push(
                                            Route.LocationPreview(
                                                store.locationName.ifBlank { store.name },
                                                store.lat ?: 0.0,
                                                store.lng ?: 0.0,
                                            ),
                                        )
                                    }
                                    .padding(horizontal = rpx(20), vertical = rpx(10)),
                            ) {
                                Text("导航", color = Pal.ink, fontSize = rpxText(22), fontWeight = FontWeight.SemiBold)
                            }
                            // This gap exists only alongside the navigation button, so the tags
                            // start flush when the button is hidden.
                            Spacer(Modifier.width(rpx(10)))
                        }
                        HeaderTag("摄影店")
                        // Counts come straight from the state lists; the review tag uses
                        // st.reviews, while the groups further down count bReviews and cReviews on
                        // their own.
                        HeaderTag("套餐 ${st.packages.size}")
                        HeaderTag("评价 ${st.reviews.size}")
                    }
                }
            }

            // —— 店铺简介 ——
            if (!store.intro.isNullOrBlank()) {
                // The card is drawn only when intro is non-null and not blank, so an empty card
                // never appears.
                CardBox(modifier = Modifier.padding(horizontal = rpx(24), vertical = rpx(20))) {
                    InnerTitle("店铺简介")
                    Text(store.intro, color = Pal.ink65, fontSize = rpxText(26), lineHeight = rpxText(41.6f))
                }
            }

            // —— 联系方式 ——
            CardBox(modifier = Modifier.padding(horizontal = rpx(24), vertical = rpx(20))) {
                InnerTitle("联系方式")
                // A missing or blank phone shows "-", but the dial action stays visible and
                // reports the missing number by toast instead of being hidden.
                val phoneValue = if (store.phone.isNullOrBlank()) "-" else store.phone
                ContactRow("联系电话", phoneValue, "拨打") {
                    if (store.phone.isNullOrBlank()) {
                        AppEvents.toast("该摄影店未设置联系电话")
                    } else {
                        try {
                            // ACTION_DIAL only opens the dialer with the number filled in and does
                            // not place the call; the catch turns any failure, such as no app
                            // handling the intent, into a toast.
                            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${store.phone}")))
                        } catch (t: Throwable) {
                            AppEvents.toast("无法发起拨号")
                        }
                    }
                }
                // Same pattern as the phone row: "-" placeholder for a missing value, with the
                // copy action answering by toast when there is nothing to copy.
                val wechatValue = if (store.serviceWechat.isNullOrBlank()) "-" else store.serviceWechat
                ContactRow("客服微信", wechatValue, "复制") {
                    if (store.serviceWechat.isNullOrBlank()) {
                        AppEvents.toast("该摄影店未设置客服微信")
                    } else {
                        copyToClipboard(context, store.serviceWechat, "客服微信已复制")
                    }
                }
                // Built inline rather than with ContactRow because this row has no action; the 160
                // label width matches ContactRow so the value columns line up.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = rpx(16)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("联系人", color = Pal.ink45, fontSize = rpxText(26), modifier = Modifier.width(rpx(160)))
                    Text(
                        store.contactName.ifBlank { "-" },
                        color = Pal.ink,
                        fontSize = rpxText(26),
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }

        // —— 上架套餐 ——
        SectionTitle("上架套餐（${st.packages.size}）")
        // This section does not depend on store, so it renders even when the store itself failed
        // to load.
        if (st.packages.isEmpty()) {
            EmptyHint("该摄影店暂未上架套餐")
        } else {
            for (pkg in st.packages) {
                PackageCard(pkg)
            }
        }

        // —— 评价 ——
        SectionTitle("评价（${st.reviews.size}）")
        // The empty hint is decided by st.reviews alone, while each group below is shown or hidden
        // by its own list.
        if (st.reviews.isEmpty()) {
            EmptyHint("该摄影店暂无评价")
        }
        if (st.bReviews.isNotEmpty()) {
            ReviewGroupTitle("摄影评价（${st.bReviews.size}）")
            for (r in st.bReviews) {
                // Tapping an image in any review stores its URL, which opens the shared preview at
                // the bottom of the screen.
                ReviewCard(r) { url -> previewUrl = url }
            }
        }
        // 摄影师评价：未开启时只显示标题与占位卡片
        if (st.cdEnabled) {
            // With cdEnabled, the photographer group appears only when it has rows; when disabled,
            // its title and a locked placeholder card always show, whatever cReviews holds.
            if (st.cReviews.isNotEmpty()) {
                ReviewGroupTitle("摄影师评价（${st.cReviews.size}）")
                for (r in st.cReviews) {
                    ReviewCard(r) { url -> previewUrl = url }
                }
            }
        } else {
            ReviewGroupTitle("摄影师评价")
            // The card body is a shared composable from StoreDetailSingletons passed as the
            // content lambda instead of being built here.
            CardBox(modifier = Modifier.padding(horizontal = rpx(24), vertical = rpx(20)), content = StoreDetailSingletons.photographerReviewsLocked)
        }
    }

    // Placed outside PageScaffold so it draws over the whole page; the dismiss callback clears the
    // URL, which removes the preview on the next recomposition.
    previewUrl?.let { url ->
        ImagePreview(url, { previewUrl = null })
    }
}

/**
 * Draws one pill-shaped tag; the end padding comes before the background, so the gap to the next
 * tag sits outside the translucent pill.
 */
@Composable
private fun HeaderTag(text: String) {
    Box(
        modifier = Modifier
            .padding(end = rpx(12))
            .background(Pal.paper.copy(alpha = 0.16f), RoundedCornerShape(rpx(999)))
            .padding(horizontal = rpx(18), vertical = rpx(6)),
    ) {
        Text(text, color = Pal.onBrand, fontSize = rpxText(22))
    }
}

/**
 * Lays out one contact line: a fixed 160-wide label, a value that takes the remaining width and
 * ellipsizes on one line, and a pill button. Because clickable comes before the inner padding, the
 * whole pill including its padding is the tap target for onClick.
 */
@Composable
private fun ContactRow(label: String, value: String, action: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = rpx(16)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = Pal.ink45, fontSize = rpxText(26), modifier = Modifier.width(rpx(160)))
        Text(
            value,
            color = Pal.ink,
            fontSize = rpxText(26),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        Box(
            modifier = Modifier
                .padding(start = rpx(12))
                .background(Pal.white, RoundedCornerShape(rpx(999)))
                .clickable(onClick = onClick)
                .padding(horizontal = rpx(20), vertical = rpx(6)),
        ) {
            Text(action, color = Pal.ink, fontSize = rpxText(26))
        }
    }
}

/**
 * Renders one package card with cover, name, price line, duration and sales, optional text blocks,
 * and its sub-items. The customer price gets " 起" appended when priceFromMin is true, so "1299"
 * becomes "1299 起"; the contract price line is added only when settlePriceText is non-empty and
 * follows the same suffix rule with settleFromMin.
 */
@Composable
private fun PackageCard(pkg: PackageDto) {
    CardBox(modifier = Modifier.padding(horizontal = rpx(24), vertical = rpx(20))) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            RemoteImage(pkg.cover, rpx(160), shape = RoundedCornerShape(rpx(16)))
            Spacer(Modifier.width(rpx(20)))
            Column(modifier = Modifier.weight(1f)) {
                Text(pkg.name, color = Pal.ink, fontSize = rpxText(30), fontWeight = FontWeight.SemiBold)
                Row(
                    modifier = Modifier.padding(top = rpx(10)),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    Text(
                        pkg.priceText + (if (pkg.priceFromMin) " 起" else ""),
                        color = Pal.ink,
                        fontSize = rpxText(32),
                        fontWeight = FontWeight.SemiBold,
                    )
                    if (pkg.settlePriceText.isNotEmpty()) {
                        Text(
                            "合约价 ${pkg.settlePriceText}" + (if (pkg.settleFromMin) " 起" else ""),
                            color = Pal.ink45,
                            fontSize = rpxText(22),
                            modifier = Modifier.padding(start = rpx(12)),
                        )
                    }
                }
                Row(
                    modifier = Modifier.padding(top = rpx(10)),
                    verticalAlignment = Alignment.Top,
                ) {
                    // When durationText is empty, the sales text starts at the row's left edge
                    // because the spaced duration text is skipped.
                    if (pkg.durationText.isNotEmpty()) {
                        Text(pkg.durationText, color = Pal.ink45, fontSize = rpxText(22), modifier = Modifier.padding(end = rpx(16)))
                    }
                    Text("已售 ${pkg.sales}", color = Pal.ink45, fontSize = rpxText(22))
                }
                if (!pkg.includes.isNullOrBlank()) {
                    Text(pkg.includes, color = Pal.ink65, fontSize = rpxText(24), lineHeight = rpxText(36f), modifier = Modifier.padding(top = rpx(12)))
                }
                if (!pkg.description.isNullOrBlank()) {
                    Text(pkg.description, color = Pal.ink45, fontSize = rpxText(24), lineHeight = rpxText(36f), modifier = Modifier.padding(top = rpx(10)))
                }
                // The spacer is added only when there are items, so cards without items keep no
                // extra gap at the bottom.
                if (pkg.items.isNotEmpty()) {
                    Spacer(Modifier.height(rpx(14)))
                    for (item in pkg.items) {
                        PackageItemRow(item)
                    }
                }
            }
        }
    }
}

/**
 * Renders one package item as a tinted row, with name and optional includes on the left and a
 * right-aligned price column. Each price line appears only when its value is non-null and is
 * formatted through Format.formatMoney.
 */
@Composable
private fun PackageItemRow(item: PackageItemDto) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = rpx(12))
            .background(Pal.paper, RoundedCornerShape(rpx(16)))
            .padding(horizontal = rpx(16), vertical = rpx(14)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(item.name, color = Pal.ink, fontSize = rpxText(26), fontWeight = FontWeight.SemiBold)
            if (!item.includes.isNullOrBlank()) {
                Text(item.includes, color = Pal.ink45, fontSize = rpxText(22), lineHeight = rpxText(30.8f), modifier = Modifier.padding(top = rpx(4)))
            }
        }
        Column(
            modifier = Modifier.padding(start = rpx(12)),
            horizontalAlignment = Alignment.End,
        ) {
            item.price?.let {
                Text("顾客价 " + Format.formatMoney(it), color = Pal.teal, fontSize = rpxText(24))
            }
            item.storeASettlePrice?.let {
                Text("合约价 " + Format.formatMoney(it), color = Pal.ink45, fontSize = rpxText(22), modifier = Modifier.padding(top = rpx(4)))
            }
        }
    }
}

/**
 * Plain subheading used for the two review groups, inset 24 on the sides to match the cards'
 * horizontal padding.
 */
@Composable
private fun ReviewGroupTitle(title: String) {
    Text(
        title,
        color = Pal.ink65,
        fontSize = rpxText(24),
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = rpx(24), top = rpx(24), end = rpx(24), bottom = rpx(6)),
    )
}

/**
 * Renders one review from a view-model row that carries the raw review plus precomputed texts and
 * flags (starsText, timeText, customerText, hasContent, hasImages, hasReply). The star strip
 * always draws five glyphs and colours index i amber when stars > i. With stars = 3, indexes 0 to
 * 2 are amber and 3 to 4 grey; any value of 5 or more lights all five, and 0 or less lights none.
 */
@Composable
private fun ReviewCard(row: StoreDetailViewModel.ReviewRow, onPreview: (String) -> Unit) {
    val r = row.review
    CardBox(modifier = Modifier.padding(horizontal = rpx(24), vertical = rpx(20))) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            if (!r.photographerName.isNullOrBlank()) {
                Text("摄影师：${r.photographerName}", color = Pal.ink, fontSize = rpxText(26), fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            } else {
                // The weighted spacer takes the name's place so the rating block stays pushed to
                // the right edge when there is no photographer name.
                Spacer(Modifier.weight(1f))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                for (i in 0 until 5) {
                    Text(
                        "★",
                        color = if (r.stars > i) Pal.amber else Pal.ink14,
                        fontSize = rpxText(30),
                        modifier = Modifier.padding(start = rpx(4)),
                    )
                }
                Text(row.starsText, color = Pal.ink45, fontSize = rpxText(24), modifier = Modifier.padding(start = rpx(8)))
            }
        }
        if (row.dims.isNotEmpty()) {
            Column(
                modifier = Modifier.padding(top = rpx(14)),
            ) {
                // Each dimension entry destructures into a label and a star value, shown as one
                // justified line such as "4星" on the right.
                for ((label, star) in row.dims) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = rpx(4)),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text(label, color = Pal.ink65, fontSize = rpxText(24))
                        Text("${star}星", color = Pal.amber, fontSize = rpxText(24))
                    }
                }
            }
        }
        if (row.hasContent) {
            Text(
                r.content,
                color = Pal.ink65,
                fontSize = rpxText(26),
                lineHeight = rpxText(41.6f),
                modifier = Modifier.padding(top = rpx(14)),
            )
        }
        // Images scroll horizontally in a LazyRow; each tile passes its own URL to onPreview, so
        // the screen-level preview opens on the tapped image.
        if (row.hasImages) {
            val images = r.images
            LazyRow(
                modifier = Modifier.fillMaxWidth().padding(top = rpx(14)),
                horizontalArrangement = Arrangement.spacedBy(rpx(12)),
            ) {
                items(images) { url ->
                    RemoteImage(
                        url = url,
                        size = rpx(160),
                        shape = RoundedCornerShape(rpx(16)),
                        onClick = { onPreview(url) },
                    )
                }
            }
        }
        // The footer always joins customer text, package name and time with " · ", with no check
        // on whether any part is empty.
        Text(row.customerText + " · " + r.packageName + " · " + row.timeText, color = Pal.ink30, fontSize = rpxText(22), modifier = Modifier.padding(top = rpx(14)))
        // The first padding sits outside the tinted background and keeps the gap above the box,
        // while the second pads the reply text inside it.
        if (row.hasReply) {
            Text(
                "商家回复：" + r.reply,
                color = Pal.ink,
                fontSize = rpxText(24),
                lineHeight = rpxText(36f),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = rpx(14))
                    .background(Pal.ink06, RoundedCornerShape(rpx(16)))
                    .padding(horizontal = rpx(18), vertical = rpx(14)),
            )
        }
    }
}

/**
 * Gets the ClipboardManager through the context's system service and sets a plain-text clip. The
 * toast call sits after the try block, so the given message shows whether or not the copy
 * succeeded.
 */
private fun copyToClipboard(context: Context, value: String, toastMsg: String) {
    try {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The first argument is only the clip's label; the copied text is value.
        cm.setPrimaryClip(ClipData.newPlainText("pritarel", value))
    } catch (t: Throwable) {
        // 复制失败时忽略，仍给出提示
    }
    AppEvents.toast(toastMsg)
}
