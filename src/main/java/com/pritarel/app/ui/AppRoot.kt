/*
 * Renders the page for whichever entry sits on top of the shared navigator stack and recomposes
 * when that stack changes. The Home, Orders and Mine routes are wrapped in a bottom tab bar; the
 * other routes fill the screen. A global unauthorized event resets the stack to Login, and system
 * back pops while the navigator allows it. Screens are given navigation callbacks rather than a
 * navigator reference.
 */
package com.pritarel.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier

import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.account.AccountScreen
import com.pritarel.app.ui.account.ResetPasswordScreen
import com.pritarel.app.ui.agreement.AgreementScreen
import com.pritarel.app.ui.bills.BillsScreen
import com.pritarel.app.ui.components.PlaceholderScreen
import com.pritarel.app.ui.components.StoreATabBar
import com.pritarel.app.ui.components.ToastHost
import com.pritarel.app.ui.cooperation.CooperationScreen
import com.pritarel.app.ui.feedback.FeedbackScreen
import com.pritarel.app.ui.guide.GuideScreen
import com.pritarel.app.ui.home.HomeScreen
import com.pritarel.app.ui.location.LocationPreviewScreen
import com.pritarel.app.ui.login.LoginScreen
import com.pritarel.app.ui.mappicker.MapPickerScreen
import com.pritarel.app.ui.messages.MessagesScreen
import com.pritarel.app.ui.mine.MineScreen
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.neworder.NewOrderScreen
import com.pritarel.app.ui.neworders.ANewOrdersScreen
import com.pritarel.app.ui.onlineconfig.AOnlineConfigScreen
import com.pritarel.app.ui.orderdetail.OrderDetailScreen
import com.pritarel.app.ui.orders.OrdersScreen
import com.pritarel.app.ui.refunds.RefundScreen
import com.pritarel.app.ui.register.RegisterScreen
import com.pritarel.app.ui.selfpackages.ASelfPackagesScreen
import com.pritarel.app.ui.settings.SettingsCenterScreen
import com.pritarel.app.ui.staff.StaffManageScreen
import com.pritarel.app.ui.storedetail.StoreDetailScreen
import com.pritarel.app.ui.verify.AVerifyScreen

/**
 * 路由宿主：根据导航栈顶的 Route 渲染对应页面。
 */
@Composable
fun AppRoot() {
    val navigator = ServiceLocator.navigator
    val stack by navigator.stack.collectAsState()
    // An empty stack returns before anything is composed, so the toast host, the unauthorized
    // listener and the back handler are also absent until an entry exists.
    val entry = stack.lastOrNull() ?: return
    val route = entry.route

    ToastHost()

    // 全局未授权事件 → 清栈回登录页。
    LaunchedEffect(Unit) {
        // Keyed on Unit, this collection starts once and lives as long as AppRoot stays composed
        // past the early return. replaceRoot drops the whole stack, so back cannot reach the page
        // that failed.
        AppEvents.unauthorized.collect { navigator.replaceRoot(Route.Login) }
    }

    // Object routes match by equality. Class routes match with is, and their fields (openId, id,
    // storeBId…) become screen arguments alongside the entry's own uid.
    when (route) {
        Route.Login -> LoginScreen(brandName = "示例商户")
        Route.Home -> TabPage(Route.Home) { HomeScreen() }
        Route.Orders -> TabPage(Route.Orders) { OrdersScreen() }
        Route.ANewOrders -> ANewOrdersScreen(entry.uid)
        // Messages is not wrapped in TabPage. Its tab bar is passed in through the tabBar
        // parameter, and tapping an order pushes its detail on top.
        Route.Messages -> MessagesScreen(
            storeId = entry.uid,
            onOpenOrder = { id -> navigator.push(Route.OrderDetail(id)) },
            entryRoute = Route.Messages,
            tabBar = messagesTabBar,
        )
        // Each menu target is pushed above Mine so back returns here. Logging out uses
        // replaceRoot, which leaves Login as the only entry.
        Route.Mine -> TabPage(Route.Mine) { MineScreen(
            onGoVerify = { navigator.push(Route.AVerify()) },
            onGoOnlineConfig = { navigator.push(Route.AOnlineConfig) },
            onGoSelfPackages = { navigator.push(Route.ASelfPackages) },
            onGoCooperation = { navigator.push(Route.Cooperation) },
            onGoBills = { navigator.push(Route.Bills) },
            onGoRefunds = { navigator.push(Route.Refunds) },
            onGoFeedback = { navigator.push(Route.Feedback) },
            onGoGuide = { navigator.push(Route.Guide("A")) },
            onGoAccount = { navigator.push(Route.Account) },
            onLoggedOut = { navigator.replaceRoot(Route.Login) },
        ) }
        // The positional arguments are the role "A", a logout callback that resets to Login, and a
        // back callback that pops this page.
        Route.Settings -> SettingsCenterScreen(
            "A",
            { navigator.replaceRoot(Route.Login) },
            { navigator.pop() },
        )
        // Both outcomes replace the root, so back from Home or Login never returns to
        // registration.
        Route.Register -> RegisterScreen(
            onOwnerDone = { navigator.replaceRoot(Route.Home) },
            onBackToLogin = { navigator.replaceRoot(Route.Login) },
        )
        // On success the form's entry is swapped for the order detail via replace, not push. Back
        // from the detail therefore skips the submitted form.
        Route.NewOrder -> NewOrderScreen(
            entryUid = entry.uid,
            onGoDetail = { id -> navigator.replace(Route.OrderDetail(id)) },
            onGoCooperation = { navigator.push(Route.Cooperation) },
        )
        Route.Cooperation -> CooperationScreen { id -> navigator.push(Route.StoreDetail(id)) }
        Route.Bills -> BillsScreen()
        Route.Refunds -> RefundScreen()
        Route.StaffManage -> StaffManageScreen()
        is Route.AVerify -> AVerifyScreen(entry.uid, route.openId)
        Route.AOnlineConfig -> AOnlineConfigScreen()
        Route.ASelfPackages -> ASelfPackagesScreen()
        is Route.StoreDetail -> StoreDetailScreen(entry.uid, route.storeBId)
        is Route.OrderDetail -> OrderDetailScreen(entry.uid, route.id)
        is Route.LocationPicker -> MapPickerScreen(route.initialJson)
        is Route.Agreement -> AgreementScreen(route.kind)
        Route.Account -> AccountScreen()
        is Route.ResetPassword -> ResetPasswordScreen(force = route.force)
        is Route.LocationPreview -> LocationPreviewScreen(route.name, route.lat, route.lng)
        is Route.Guide -> GuideScreen(route.role)
        Route.Feedback -> FeedbackScreen()
        is Route.Placeholder -> PlaceholderScreen(route.title, route.note)
        // 其他端独占路由在本应用中不应出现；兜底占位避免崩溃。
        else -> PlaceholderScreen("页面不可用", "该页面属于其他端的应用，请使用对应的 App")
    }

    // Android 系统返回：栈不止根页时先 pop；根页交还系统处理。
    BackHandler(enabled = navigator.canGoBack) { navigator.pop() }
}

/** 底部标签页：页面在上，标签栏在下。 */
@Composable
private fun TabPage(tab: Route, page: @Composable () -> Unit) {
    // weight(1f) gives the page only the height left after the tab bar is measured. Without it, a
    // tall page could push the bar off screen.
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f)) { page() }
        StoreATabBar(tab)
    }
}
