/*
 * Supplies the shared page chrome used by the screens: a page frame with a top bar, a weighted
 * body and an optional footer, a four-entry bottom tab bar, a titled note page built on that
 * frame, and a toast overlay. PageScaffold draws TopBar itself, while the tab bar, note page and
 * toast host are separate composables that callers place. The tab bar and note page call
 * ServiceLocator's navigator directly. ToastHost is the only collector of AppEvents.toasts shown
 * here, so toasts appear only while it is composed.
 */
package com.pritarel.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.window.Popup
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

/**
 * 页面骨架：顶栏（标题、返回、左侧 / 右侧插槽）+ 内容 + 可选底栏。
 * 内容默认纵向滚动；scrollable = false 时内容是占满剩余高度、不滚动的 Column，
 * 供内部自带 LazyColumn 或 Modifier.weight(1f) 的页面使用。
 */
@Composable
fun PageScaffold(
    title: String,
    showBack: Boolean = false,
    onBack: () -> Unit = {},
    scrollable: Boolean = true,
    showTopBar: Boolean = true,
    leading: (@Composable () -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    customFooter: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The outer Column fills the screen, so the weight(1f) body below gets exactly the height left
    // after the top bar and the footer.
    Column(Modifier.fillMaxSize().background(Pal.paper)) {
        if (showTopBar) TopBar(title, showBack, onBack, leading, actions)
        // Because the weight is applied before verticalScroll, a scrollable body is still bounded
        // by the remaining height and scrolls inside it. A non-scrolling body simply fills that
        // height.
        val body = Modifier.fillMaxWidth().weight(1f)
        Column(if (scrollable) body.verticalScroll(rememberScrollState()) else body, content = content)
        // The footer comes after the weighted body, so it stays pinned at the bottom and does not
        // scroll with the content.
        customFooter?.invoke()
    }
}

@Composable
private fun TopBar(
    title: String,
    showBack: Boolean,
    onBack: () -> Unit,
    leading: (@Composable () -> Unit)?,
    actions: @Composable RowScope.() -> Unit,
) {
    // The bar is a fixed 96 rpx Box with three overlaid children: a start row, a centered title
    // and an end row. They do not push each other aside, so only the title's width cap keeps it
    // clear of the slots.
    Box(Modifier.fillMaxWidth().height(96.rpx).background(Pal.paper)) {
        Row(Modifier.align(Alignment.CenterStart).padding(start = 12.rpx), verticalAlignment = Alignment.CenterVertically) {
            // 左侧插槽优先于返回箭头
            if (leading != null) leading()
            else if (showBack) {
                // A 999 rpx corner radius makes the hit area fully round around the 44 rpx icon,
                // which has 12 rpx of padding on each side.
                Box(Modifier.clip(RoundedCornerShape(999.rpx)).clickable { onBack() }.padding(12.rpx)) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = Pal.ink, modifier = Modifier.size(44.rpx))
                }
            }
        }
        // The title is centered on the whole bar, not in the space between the slots. It is held
        // to one line of at most 460 rpx and ends in an ellipsis when longer.
        Text(
            title, color = Pal.ink, fontSize = 34.rpxText, fontWeight = FontWeight.SemiBold, fontFamily = serifFamily,
            maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center,
            modifier = Modifier.align(Alignment.Center).widthIn(max = 460.rpx),
        )
        // actions runs in RowScope, so callers can use weight and other row modifiers inside it.
        Row(Modifier.align(Alignment.CenterEnd).padding(end = 16.rpx), verticalAlignment = Alignment.CenterVertically, content = actions)
    }
}

/** 底部标签栏：首页 / 订单 / 消息 / 我的；点击切换标签。 */
@Composable
fun StoreATabBar(current: Route) {
    // The order of this list is the left-to-right order of the tabs. Each entry pairs a Route with
    // its label.
    val tabs = listOf(Route.Home to "首页", Route.Orders to "订单", Route.Messages to "消息", Route.Mine to "我的")
    Row(Modifier.fillMaxWidth().background(Pal.white).padding(vertical = 12.rpx)) {
        // Each tab takes weight(1f), so the four tabs share the width equally.
        tabs.forEach { (route, label) ->
            val active = route == current
            // A tap calls switchTab for the tab's route, even when that route is already the
            // current one.
            Column(
                Modifier.weight(1f).clickable { ServiceLocator.navigator.switchTab(route) }.padding(vertical = 10.rpx),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    label, color = if (active) Pal.brand else Pal.ink45, fontSize = 26.rpxText,
                    fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                )
                Spacer(Modifier.height(6.rpx))
                // The indicator is always laid out and only changes colour; it is white on the
                // white bar when inactive. This keeps every tab the same height whether it is
                // active or not.
                Box(Modifier.size(width = 32.rpx, height = 4.rpx).background(if (active) Pal.brand else Pal.white, RoundedCornerShape(2.rpx)))
            }
        }
    }
}

/** 占位页：标题 + 说明；有上一页时显示返回。 */
@Composable
fun PlaceholderScreen(title: String, note: String) {
    // The back arrow's visibility follows canGoBack as read during composition, and pressing it
    // pops.
    val navigator = ServiceLocator.navigator
    PageScaffold(title, navigator.canGoBack, { navigator.pop() }) {
        Text(
            note, color = Pal.ink45, fontSize = 28.rpxText, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 48.rpx, vertical = 120.rpx),
        )
    }
}

/**
 * 全局提示：收集 AppEvents.toasts，显示最新一条约 2 秒。以 Popup 画在页面之上，
 * 所以可以放在页面之前。计时就在这个效果的协程里，隐藏时的重组不离开主线程。
 */
@Composable
fun ToastHost() {
    var message by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, the collector starts once when ToastHost enters composition and runs until it
    // leaves.
    LaunchedEffect(Unit) {
        // collectLatest cancels the pending delay when a new toast arrives, so the newest message
        // replaces the old one and gets a full 2000 ms. For example, toasts at 0 ms and 1500 ms
        // leave the second one visible until 3500 ms.
        AppEvents.toasts.collectLatest { m ->
            message = m
            delay(2000)
            message = null
        }
    }
    // With no message the function returns before the Popup, so no popup exists between toasts.
    val m = message ?: return
    Popup(alignment = Alignment.Center) {
        Box(
            Modifier.widthIn(max = 560.rpx).clip(RoundedCornerShape(16.rpx)).background(Pal.ink.copy(alpha = 0.85f))
                .padding(horizontal = 32.rpx, vertical = 20.rpx),
        ) {
            Text(m, color = Pal.white, fontSize = 26.rpxText, textAlign = TextAlign.Center)
        }
    }
}
