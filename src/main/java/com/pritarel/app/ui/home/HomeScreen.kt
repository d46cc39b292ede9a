package com.pritarel.app.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.nav.Route

private const val NOTICE_MAX_LINES = 4f

@Composable
fun HomeScreen() {
    val vm: HomeViewModel = viewModel()
    val state by vm.state.collectAsState()
    val nav = ServiceLocator.navigator

    // Keyed on Unit, so refresh runs once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { vm.refresh() }

    PageScaffold(title = "妆造店", actions = { }, showTopBar = true) {
      // A blocked license whose status is neither "pending" nor "rejected" matches no branch and
      // leaves the body empty.
      when {
        state.licenseBlocked && state.licenseStatus == "pending" ->
            LicenseBlock("⏳", "店铺审核中", "您的入驻申请正在平台审核中，请耐心等待。\n审核通过后即可使用全部功能。", Color(0x1A9A6B0F))
        // A blank reject reason shows a placeholder; resubmission goes through the Mine tab.
        state.licenseBlocked && state.licenseStatus == "rejected" ->
            LicenseBlock("❌", "审核未通过", "原因：${state.licenseRejectReason.ifBlank { "未填写" }}\n请修改后重新提交。", Color(0x1AA04840),
                actionText = "重新提交") { nav.switchTab(Route.Mine) }
        !state.licenseBlocked -> HomeContent(state, { nav.push(Route.NewOrder) }, { nav.switchTab(Route.Orders) }, { id -> nav.push(Route.OrderDetail(id)) }, { nav.push(Route.AVerify()) }, { nav.push(Route.ANewOrders) }, vm::closeNotice)
      }
    }
}
