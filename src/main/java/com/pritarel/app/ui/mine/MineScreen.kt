/*
 * Shows the store's "mine" page from the state of MineViewModel. It loads the profile once on
 * entry, then shows a loading hint, a retry hint or the loaded profile content, and it can lay the
 * edit sheet, the log-out confirm and an image crop window over the page. Data moves one way: the
 * page reads vm.state, and every edit, toggle, save and log-out goes back through a vm method.
 * Navigation leaves through the callback parameters, except the gear icon, which pushes
 * Route.Settings itself. Only two things live in local remembered state: the confirm flag and the
 * pending crop request, which EditSheet fills and the overlay clears when it closes.
 */
package com.pritarel.app.ui.mine

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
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
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.BottomSheet
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.CropRequest
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.ImageCropOverlay
import com.pritarel.app.ui.components.InfoRow
import com.pritarel.app.ui.components.ModalConfirm
import com.pritarel.app.ui.components.OutlineButton
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PickImageField
import com.pritarel.app.ui.components.PlainButton
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.components.SectionTitle
import com.pritarel.app.ui.components.SheetFooter
import com.pritarel.app.ui.components.SimpleFormRow
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily
import com.pritarel.shared.R

/**
 * 我的：店铺资料、功能入口与退出登录。
 */
@Composable
fun MineScreen(
    onGoVerify: () -> Unit = {},
    onGoOnlineConfig: () -> Unit = {},
    onGoSelfPackages: () -> Unit = {},
    onGoCooperation: () -> Unit,
    onGoBills: () -> Unit,
    onGoRefunds: () -> Unit,
    onGoFeedback: () -> Unit,
    onGoGuide: () -> Unit,
    onGoAccount: () -> Unit,
    onLoggedOut: () -> Unit,
) {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so recomposition
    // reuses the same view model and its state is not rebuilt.
    val vm: MineViewModel = viewModel()
    // Reading through the delegate means each new emission of vm.state recomposes this function
    // and passes fresh values down to MineContent and EditSheet.
    val state by vm.state.collectAsState()

    // The Unit key runs the load only when this composable enters composition, not on
    // recomposition; leaving the page and coming back loads again.
    LaunchedEffect(Unit) { vm.loadProfile() }

    /** 退出前的确认对话框 */
    var showLogout by remember { mutableStateOf(false) }
    /** 当前选图后待裁剪的请求，非空时叠加图片裁剪窗 */
    var cropRequest by remember { mutableStateOf<CropRequest?>(null) }
    // On confirm, the flag is cleared first and vm.logout() runs before onLoggedOut(), so the view
    // model has acted before the caller moves away; dismiss only hides the dialog.
    if (showLogout) {
        ModalConfirm(
            title = "退出登录",
            message = "确定退出当前账号吗？",
            confirmText = "退出",
            dangerConfirm = true,
            onConfirm = {
                showLogout = false
                vm.logout()
                onLoggedOut()
            },
            onDismiss = { showLogout = false },
        )
    }
    // Whether the sheet shows depends on state.editing, which vm.openEdit() and vm.closeEdit()
    // control, not on local state; picked images are stored in cropRequest so the overlay at the
    // end of this function draws them.
    if (state.editing) EditSheet(vm, state, onPickImage = { cropRequest = it })

    // The gear action uses this navigator directly instead of a callback parameter, so the
    // settings route is fixed here.
    val navigator = ServiceLocator.navigator

    PageScaffold(
        title = "我的",
        leading = {},
        actions = {
            Image(
                painter = painterResource(R.drawable.ic_gear),
                contentDescription = "设置",
                modifier = Modifier
                    .clickable { navigator.push(Route.Settings) }
                    .padding(horizontal = 10.rpx),
                colorFilter = ColorFilter.tint(Pal.ink),
            )
        },
        scrollable = true,
    ) {
        // A non-null profile always wins, even while state.loading is true, so a reload keeps the
        // old content on screen; only a null profile falls back to the loading or retry hint.
        when (val profile = state.profile) {
            null -> {
                if (state.loading) {
                    EmptyHint("加载中...")
                } else {
                    // The extra slot puts a log-out button under the retry button, so a store
                    // whose profile fails to load can still reach the same confirm dialog.
                    RetryHint("店铺资料加载失败", onRetry = { vm.loadProfile() }) {
                        PlainButton("退出登录", onClick = { showLogout = true })
                    }
                }
            }
            else -> MineContent(
                profile = profile,
                cdEnabled = state.cdEnabled,
                voiceOn = state.voiceOn,
                onToggleVoice = { vm.toggleVoice() },
                onEdit = { vm.openEdit() },
                onVerify = onGoVerify,
                onOnlineConfig = onGoOnlineConfig,
                onSelfPackages = onGoSelfPackages,
                onCooperation = onGoCooperation,
                onBills = onGoBills,
                onRefunds = onGoRefunds,
                onFeedback = onGoFeedback,
                onGuide = onGoGuide,
                onAccount = onGoAccount,
                onLogout = { showLogout = true },
            )
        }
    }

    /** 图片裁剪窗口。 */
    cropRequest?.let { req -> ImageCropOverlay(req) { cropRequest = null } }
}

/**
 * Profile card, detail card, menu grid, voice switch and log out for a loaded profile. All
 * navigation goes through the callbacks.
 */
@Composable
private fun MineContent(
    profile: com.pritarel.app.data.model.StoreAProfile,
    cdEnabled: Boolean,
    voiceOn: Boolean,
    onToggleVoice: () -> Unit,
    onEdit: () -> Unit,
    onVerify: () -> Unit,
    onOnlineConfig: () -> Unit,
    onSelfPackages: () -> Unit,
    onCooperation: () -> Unit,
    onBills: () -> Unit,
    onRefunds: () -> Unit,
    onFeedback: () -> Unit,
    onGuide: () -> Unit,
    onAccount: () -> Unit,
    onLogout: () -> Unit,
) {
    /** 店铺卡：头像 + 店名 + 电话 + 编辑入口 */
    CardBox(Modifier.padding(horizontal = 24.rpx, vertical = 24.rpx)) {
        // Layout for the row: a fixed avatar, then a weighted text column, then the edit link
        // pinned at the right end.
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.rpx),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RemoteImage(
                url = profile.avatar,
                size = 120.rpx,
                shape = CircleShape,
            )
            Spacer(Modifier.width(24.rpx))
            // weight(1f) gives the column all width the avatar and the edit link leave, so a long
            // store name ellipsizes on one line instead of pushing the edit link off the row.
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(
                    profile.name,
                    color = Pal.ink,
                    maxLines = 1,
                    fontSize = 34.rpxText,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = serifFamily,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(8.rpx))
                // The phone is shown as it is; unlike the detail card below, a blank value gets no
                // "-" fallback.
                Text(profile.contactPhone, color = Pal.ink45, fontSize = 24.rpxText)
            }
            Text(
                "编辑",
                color = Pal.amber,
                fontSize = 26.rpxText,
                modifier = Modifier.clickable(onClick = onEdit),
            )
        }
    }


    /** 资料：联系人 / 地址 / 注册时间 */
    CardBox(Modifier.padding(horizontal = 24.rpx, vertical = 12.rpx)) {
        // ifBlank swaps in "-" for empty or whitespace-only values, so a row never shows as an
        // empty value cell.
        InfoRow("联系人", profile.contactName.ifBlank { "-" })
        InfoRow("地址", profile.address.ifBlank { "-" })
        InfoRow("注册时间", profile.createdAt.ifBlank { "-" })
    }


    /** 功能入口 */
    SectionTitle("功能")
    // cdEnabled is passed through only to decide whether the refund entry is locked.
    MenuGrid(
        cdEnabled = cdEnabled,
        onVerify = onVerify,
        onOnlineConfig = onOnlineConfig,
        onSelfPackages = onSelfPackages,
        onCooperation = onCooperation,
        onBills = onBills,
        onRefunds = onRefunds,
        onFeedback = onFeedback,
        onGuide = onGuide,
        onAccount = onAccount,
    )

    /** 新订单语音播报开关 */
    CardBox(Modifier.padding(horizontal = 24.rpx, vertical = 12.rpx)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("新订单语音播报", color = Pal.ink, fontSize = 28.rpxText, modifier = Modifier.weight(1f))
            // The new checked value is ignored and toggleVoice() is called instead; the switch
            // reads voiceOn from state, so it only moves once the view model flips that value.
            Switch(checked = voiceOn, onCheckedChange = { onToggleVoice() })
        }
    }
    // onLogout only opens the confirm dialog in MineScreen; nothing logs out from here directly.
    PlainButton("退出登录", Modifier.fillMaxWidth().padding(horizontal = 24.rpx, vertical = 12.rpx), onClick = onLogout)
    Spacer(Modifier.height(40.rpx))
}

/** 加载失败提示：「重新加载」按钮 + 可选的额外内容。 */
@Composable
private fun RetryHint(
    message: String,
    onRetry: () -> Unit,
    extra: @Composable () -> Unit = {},
) {
    // The 160 top padding drops the message and buttons well below the title bar, since the hint
    // stands in for a whole page.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 48.rpx, top = 160.rpx, end = 48.rpx),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = Pal.ink45, fontSize = 26.rpxText)
        Spacer(Modifier.height(24.rpx))
        PlainButton("重新加载", onClick = onRetry)
        Spacer(Modifier.height(16.rpx))
        // extra is drawn last, under the retry button; by default it is empty.
        extra()
    }
}

/**
 * Nine fixed entries in a three-column card grid.
 */
@Composable
private fun MenuGrid(
    cdEnabled: Boolean,
    onVerify: () -> Unit,
    onOnlineConfig: () -> Unit,
    onSelfPackages: () -> Unit,
    onCooperation: () -> Unit,
    onBills: () -> Unit,
    onRefunds: () -> Unit,
    onFeedback: () -> Unit,
    onGuide: () -> Unit,
    onAccount: () -> Unit,
) {
    // Only the refund entry can be locked, when cdEnabled is false. Locking changes the colors, adds
    // the 暂未开放 line and stops the tap.
    val items = listOf(
        MenuItem("验", "核验提单", false, onVerify),
        MenuItem("线", "线上自助下单", false, onOnlineConfig),
        MenuItem("套", "自营套餐", false, onSelfPackages),
        MenuItem("合", "合作管理", false, onCooperation),
        MenuItem("账", "账单管理", false, onBills),
        MenuItem("退", "退款审核", !cdEnabled, onRefunds),
        MenuItem("反", "意见反馈", false, onFeedback),
        MenuItem("指", "使用指南", false, onGuide),
        MenuItem("安", "账号与安全", false, onAccount),
    )
    CardBox(Modifier.padding(horizontal = 24.rpx, vertical = 12.rpx)) {
        // Rows hold three cells. The nine items give three full rows; any count not divisible by
        // three leaves a short last row, padded below.
        items.chunked(3).forEach { rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.rpx),
                verticalAlignment = Alignment.Top,
            ) {
                // clickable(enabled = !item.locked) drops the tap for a locked cell, but the cell
                // keeps its weight, so the grid layout does not change.
                rowItems.forEach { item ->
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clickable(enabled = !item.locked, onClick = item.onClick)
                            .padding(vertical = 12.rpx),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // A square tile with rounded corners holds the one-character icon; locked
                        // cells get a lighter background and text.
                        Box(
                            modifier = Modifier
                                .size(88.rpx)
                                .clip(RoundedCornerShape(20.rpx))
                                .background(if (item.locked) Pal.ink08 else Pal.ink14),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                item.icon,
                                color = if (item.locked) Pal.ink30 else Pal.ink,
                                fontSize = 34.rpxText,
                                fontFamily = serifFamily,
                            )
                        }
                        Spacer(Modifier.height(12.rpx))
                        Text(
                            item.label,
                            color = if (item.locked) Pal.ink30 else Pal.ink65,
                            fontSize = 24.rpxText,
                        )
                        // Only locked cells get the extra 暂未开放 line, so a row holding a locked
                        // cell is taller than the other rows.
                        if (item.locked) {
                            Spacer(Modifier.height(6.rpx))
                            Text("暂未开放", color = Pal.ink30, fontSize = 20.rpxText)
                        }
                    }
                }
                // Fill row with weighted placeholders for less than 3 items
                val placeholders = 3 - rowItems.size
                // For example, seven items give rows of 3, 3 and 1; the last row gets two weighted
                // spacers, so its single cell keeps one third of the width instead of stretching
                // across the row.
                if (placeholders > 0) {
                    for (i in 0 until placeholders) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * 编辑店铺信息底部弹窗：店名、联系方式、地址、地图选点，
 * 以及「头像」「营业执照」两个带裁剪的图片选择项。
 */
@Composable
private fun EditSheet(
    vm: MineViewModel,
    state: MineViewModel.UiState,
    onPickImage: (CropRequest) -> Unit,
) {
    // form is the view model's draft copy; typing changes only the form until vm.save() runs, and
    // the profile card keeps showing the loaded values.
    val form = state.form
    // Swiping the sheet away and pressing cancel both call closeEdit(); the confirm button is
    // disabled and relabelled while state.saving is true, so save cannot be fired twice during one
    // save.
    BottomSheet(
        title = "编辑店铺信息",
        onDismiss = { vm.closeEdit() },
        footer = {
            SheetFooter(
                cancelText = "取消",
                confirmText = if (state.saving) "保存中..." else "保存",
                onCancel = { vm.closeEdit() },
                onConfirm = { vm.save() },
                confirmEnabled = !state.saving,
            )
        },
    ) {
        /** 店名 / 联系信息 / 地址：表单项。 */
        SimpleFormRow("店名") {
            // Each field replaces only its own property through copy inside updateForm; the field
            // shows form.name from state, so typed text appears once the view model's state
            // updates.
            SimpleTextField(value = form.name, onValueChange = { v -> vm.updateForm { it.copy(name = v) } }, placeholder = "店铺名称")
        }
        SimpleFormRow("联系人") {
            SimpleTextField(value = form.contactName, onValueChange = { v -> vm.updateForm { it.copy(contactName = v) } }, placeholder = "联系人")
        }
        SimpleFormRow("联系电话") {
            // The phone field asks for a number keyboard and passes an 11-character limit to
            // SimpleTextField.
            SimpleTextField(value = form.contactPhone, onValueChange = { v -> vm.updateForm { it.copy(contactPhone = v) } }, placeholder = "联系电话", keyboardType = KeyboardType.Number, maxLength = 11)
        }
        SimpleFormRow("地址") {
            SimpleTextField(value = form.address, onValueChange = { v -> vm.updateForm { it.copy(address = v) } }, placeholder = "店铺地址")
        }

        /** 地图选点：已选过时显示所选位置。 */
        OutlineButton(
            if (form.lat != null) "重新地图选点（已选：${form.locationName.ifBlank { "已选坐标" }}）" else "地图选点",
            modifier = Modifier.padding(horizontal = 24.rpx, vertical = 4.rpx),
            onClick = { vm.launchLocationPicker() },
        )

        /** 图片选择：头像（1:1 裁剪，长边 400）、营业执照（原比例，800）。 */
        PickImageField(
            label = "头像",
            value = form.avatar,
            aspectRatio = 1f,
            targetLongEdge = 400,
            hint = "1:1 裁剪，长边 400px",
            onPicked = { v -> vm.updateForm { it.copy(avatar = v) } },
            onPickImage = onPickImage,
        )
        // A null aspectRatio keeps the picked image's own aspect ratio, with the long edge capped
        // by targetLongEdge.
        PickImageField(
            label = "营业执照（选填）",
            value = form.businessLicense,
            aspectRatio = null,
            targetLongEdge = 800,
            hint = "按原比例上传，可旋转摆正（长边 1000px）",
            onPicked = { v -> vm.updateForm { it.copy(businessLicense = v) } },
            onPickImage = onPickImage,
        )
        // The reject notice reads the loaded profile, not the form, so it reflects the last loaded
        // license status even after a new license image is picked here.
        val profile = state.profile
        // The safe call makes the check false when profile is null; the notice needs both the
        // exact status "rejected" and a non-empty reason.
        if (profile?.licenseStatus == "rejected" && profile.licenseRejectReason.isNotEmpty()) {
            Spacer(Modifier.height(16.rpx))
            Text("营业执照被驳回：${profile.licenseRejectReason}", color = Pal.danger, fontSize = 22.rpxText)
        }

    }
}
