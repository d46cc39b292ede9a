/*
 * Renders the online self-ordering settings page: a store QR code built from a server-issued
 * token, and a list of bindings that map a self-run package to group-buying channel packages. All
 * data comes from AOnlineConfigViewModel's state flow. The composables only draw that state and
 * forward taps to view-model methods. Whether the confirm dialogs, the image preview and the edit
 * sheet appear is decided only by fields in the state. BindingRow draws one saved binding,
 * BindingPanel edits the view model's form for a new or existing binding, and channelTextOf turns
 * channel codes into display labels.
 */
package com.pritarel.app.ui.onlineconfig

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel

import com.pritarel.app.core.AppConfig
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.OnlinePackageBinding
import com.pritarel.app.ui.components.BottomSheet
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.Hairline
import com.pritarel.app.ui.components.ImagePreview
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.components.ModalConfirm
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PickerField
import com.pritarel.app.ui.components.PlainButton
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.components.SheetFooter
import com.pritarel.app.ui.components.SimpleFormRow
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.Format

import java.net.URLEncoder

/**
 * A 端线上自助下单配置：店内二维码 + 线上套餐绑定。
 * 二维码：可预览大图 / 复制内容 / 重新生成（需二次确认）；
 * 绑定：维护「自营套餐 ↔ 团购渠道套餐」映射。
 * 客服身份只读。
 */
@Composable
fun AOnlineConfigScreen() {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so recomposition
    // reuses the same object. BindingPanel is handed this same instance rather than looking one up
    // itself.
    val vm: AOnlineConfigViewModel = viewModel()
    // Each new value emitted by the state flow recomposes every part that reads state, including
    // the dialog and panel flags checked below.
    val state by vm.state.collectAsState()

    // Because the key is Unit, load() runs once when the screen enters composition and not on
    // later recompositions. It runs again only if the screen leaves composition and comes back.
    LaunchedEffect(Unit) { vm.load() }

    // 重新生成二维码二次确认
    if (state.showRefreshQrConfirm) {
        // Whether this dialog shows depends only on showRefreshQrConfirm. The dialog is composed
        // outside PageScaffold, so it can still appear while the page content shows the loading
        // hint.
        ModalConfirm(
            title = "重新生成二维码",
            message = "生成后店内已张贴的旧二维码会立即失效，需要重新打印张贴。确定继续吗？",
            onConfirm = { vm.refreshQr() },
            onDismiss = { vm.closeRefreshConfirm() },
        )
    }
    // 删除绑定二次确认
    state.showDeleteConfirm?.let { b ->
        ModalConfirm(
            title = "删除绑定",
            message = "确定删除「${b.name}」吗？删除后顾客将无法再选择该线上套餐。",
            dangerConfirm = true,
            onConfirm = { vm.deleteBinding(b.id) },
            onDismiss = { vm.closeDeleteConfirm() },
        )
    }
    // 二维码预览
    state.previewQrUrl?.let { url ->
        ImagePreview(imageUrl = url, onDismiss = { vm.closeQrPreview() })
    }

    // The back action pops the shared navigator directly; the view model is not involved in
    // leaving the screen.
    PageScaffold(
        title = "线上自助下单",
        showBack = true,
        onBack = { ServiceLocator.navigator.pop() },
    ) {
        // While loading, only the hint is drawn and the early return skips both cards. The dialogs
        // and the panel sit outside this lambda, so they stay tied to their own flags.
        if (state.loading) {
            EmptyHint("加载中...")
            return@PageScaffold
        }
        // —— 区块一：店内二维码 ——
        CardBox(modifier = Modifier.padding(horizontal = rpx(24), vertical = rpx(24))) {
            InnerTitle("店内二维码")
            Text(
                text = "顾客扫码进入小程序门店首页：浏览自营套餐直接下单，或走团购核验自助提单。",
                fontSize = rpxText(24),
                color = Pal.ink45,
                lineHeight = rpxText(38f),
            )
            Spacer(Modifier.height(rpx(20)))
            // isBlank treats an empty or whitespace-only token as missing. In that case no image
            // request is built at all.
            if (state.qrToken.isBlank()) {
                Text(text = "二维码令牌尚未生成", fontSize = rpxText(26), color = Pal.ink45)
            } else {
                // The token is URL-encoded as UTF-8 before it is added to the query string, so
                // characters such as '+', '&' or '=' cannot break the parameter. For example, the
                // token "a+b" is sent as "a%2Bb".
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // 服务端生成的门店二维码：280rpx 方块，点击预览大图
                    RemoteImage(
                        url = AppConfig.BASE_URL + "/api/img/store-qr.png?token=" +
                            URLEncoder.encode(state.qrToken, "UTF-8"),
                        size = rpx(280),
                        modifier = Modifier.clickable { vm.previewQr() },
                    )
                    Spacer(Modifier.width(rpx(24)))
                    // weight(1f) lets the button column take whatever width is left after the
                    // 280rpx image and the 24rpx gap.
                    Column(modifier = Modifier.weight(1f)) {
                        PlainButton(text = "预览大图", onClick = { vm.previewQr() })
                        Spacer(Modifier.height(rpx(12)))
                        PlainButton(text = "复制二维码内容", onClick = { vm.copyToken() })
                        Spacer(Modifier.height(rpx(12)))
                        // Only the label reflects refreshingQr. A tap always goes to askRefreshQr,
                        // which decides whether the confirm dialog opens.
                        PlainButton(
                            text = if (state.refreshingQr) "生成中..." else "重新生成",
                            onClick = { vm.askRefreshQr() },
                        )
                    }
                }
            }
        }

        // —— 区块二：线上套餐绑定 ——
        CardBox(modifier = Modifier.padding(horizontal = rpx(24), vertical = rpx(12))) {
            InnerTitle("线上套餐绑定")
            Text(
                text = "把抖音 / 美团的团购套餐绑定到您的自营套餐；顾客扫码后即可核验团购券下单。",
                fontSize = rpxText(24),
                color = Pal.ink45,
                lineHeight = rpxText(38f),
            )
            Spacer(Modifier.height(rpx(16)))
            // Customer-service users see a read-only note instead of the add button. The same isCs
            // flag is passed to each BindingRow, which hides the edit and delete buttons there.
            if (state.isCs) {
                Text(text = "客服身份只读，仅店主可修改", fontSize = rpxText(24), color = Pal.ink45)
            } else {
                PrimaryButton(
                    text = "＋ 新增绑定",
                    onClick = { vm.openAdd() },
                )
            }
            Spacer(Modifier.height(rpx(12)))
            if (state.packages.isEmpty()) {
                Text(text = "暂无绑定", fontSize = rpxText(26), color = Pal.ink45)
            } else {
                // The list index is used only to decide where dividers go.
                state.packages.forEachIndexed { index, bind ->
                    BindingRow(
                        binding = bind,
                        isCs = state.isCs,
                        onEdit = { vm.openEdit(bind) },
                        onDelete = { vm.askDelete(bind) },
                    )
                    // Dividers go between rows only. With three bindings, rows 0 and 1 get a
                    // hairline and row 2 (lastIndex) does not.
                    if (index < state.packages.lastIndex) {
                        Hairline(modifier = Modifier.padding(vertical = rpx(8)))
                    }
                }
            }
        }
        Spacer(Modifier.height(rpx(40)))
    }

    // —— 新增 / 编辑绑定抽屉 ——
    if (state.panelOpen) {
        // The sheet is composed after the scaffold, outside its content, so it is drawn over the
        // page. It collects state on its own from the shared view model.
        BindingPanel(vm = vm)
    }
}

/** 单条绑定：名称 / 状态 / 渠道 / 线上价 / 绑定目标行 + 编辑 / 删除（客服不显示）。 */
@Composable
private fun BindingRow(
    binding: OnlinePackageBinding,
    isCs: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // The top line holds the name and status. Below it come the channel and price line, the
    // binding-target line and, for non-customer-service users, the action buttons.
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = rpx(16))) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) with a single line and ellipsis makes a long name give way to the status
            // label instead of pushing it off the row.
            Text(
                text = binding.name,
                fontSize = rpxText(28),
                color = Pal.ink,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Only the exact value "off" counts as delisted. Any other status, including an empty
            // or unknown one, is shown as listed.
            Text(
                text = if (binding.status == "off") "已下架" else "已上架",
                fontSize = rpxText(22),
                color = if (binding.status == "off") Pal.ink45 else Pal.ink65,
            )
        }
        Spacer(Modifier.height(rpx(8)))
        // Channel codes go through channelTextOf, so an unrecognized code is shown as it is.
        Text(
            text = "渠道：${channelTextOf(binding.channel)} · 线上售价 ¥${Format.money(binding.price)}",
            fontSize = rpxText(24),
            color = Pal.ink45,
        )
        // 绑定目标：新版指向 storeAPackage，其余按旧版套餐展示
        val storeApkgLine = if (binding.targetType == "storeAPackage") {
            // This branch is taken only when targetType is exactly "storeAPackage". An unknown
            // service type leaves the parentheses empty, and a null storeAPackagePrice is shown as
            // 0.0.
            val typeText = when (binding.storeAPackageServiceType) {
                "makeup" -> "纯妆造"
                "photography" -> "纯摄影"
                "both" -> "妆造+摄影"
                else -> ""
            }
            "绑定：${binding.storeAPackageName}（${typeText}）· 记账价 ¥${Format.money(binding.storeAPackagePrice ?: 0.0)}"
        } else {
            // The price is chosen by priority: packageItemPrice first, then packagePrice, then
            // 0.0. For example, if the item price is null and the package price is 199.0, the line
            // shows ¥ followed by Format.money(199.0).
            val finalPrice = binding.packageItemPrice ?: binding.packagePrice ?: 0.0
            "绑定（旧版）：${binding.packageName} · ¥${Format.money(finalPrice)}"
        }
        // Up to two lines are allowed here because the target line combines name, type and price
        // and can be long.
        Text(
            text = storeApkgLine,
            fontSize = rpxText(24),
            color = Pal.ink45,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        if (!isCs) {
            Spacer(Modifier.height(rpx(12)))
            Row(verticalAlignment = Alignment.Top) {
                // Both buttons have weight 1f, so they split the row evenly whatever their label
                // lengths.
                PlainButton(
                    text = "编辑",
                    onClick = onEdit,
                    modifier = Modifier.weight(1f).padding(horizontal = rpx(6)),
                )
                PlainButton(
                    text = "删除",
                    onClick = onDelete,
                    modifier = Modifier.weight(1f).padding(horizontal = rpx(6)),
                )
            }
        }
    }
}

/** 新增 / 编辑绑定抽屉：自营套餐选择器 + (仅编辑)状态开关 + 渠道套餐列表。 */
@Composable
private fun BindingPanel(vm: AOnlineConfigViewModel) {
    // form is read again from the latest state on every recomposition. Every edit goes through a
    // view-model call, and the field shows the new value only after the state is emitted again.
    val state by vm.state.collectAsState()
    val form = state.form
    BottomSheet(
        title = if (state.panelId > 0) "编辑绑定" else "新增绑定",
        onDismiss = { vm.closePanel() },
        footer = {
            SheetFooter(
                cancelText = "取消",
                confirmText = if (state.saving) "保存中..." else "保存",
                onCancel = { vm.closePanel() },
                onConfirm = { vm.saveBinding() },
                confirmEnabled = !state.saving,
            )
        },
    ) {
        // 自营套餐选择器（必填）—— 从自营套餐下拉选绑定哪个
        SimpleFormRow(label = "自营套餐", required = true) {
            // Options and display both come from selfPackages. getOrNull means an out-of-range
            // selfIndex, such as before anything is chosen, gives an empty display string instead
            // of throwing.
            PickerField(
                options = state.selfPackages.map { it.display },
                selectedIndex = form.selfIndex,
                display = state.selfPackages.getOrNull(form.selfIndex)?.display ?: "",
                onSelect = { vm.onSelfPackage(it) },
                placeholder = "请选择要绑定的自营套餐",
                modifier = Modifier.weight(1f),
            )
        }
        // 状态开关（仅编辑态）
        if (state.panelId > 0) {
            // The on/off switch appears only when panelId > 0, that is, when editing. A new
            // binding never shows it.
            SimpleFormRow(label = "状态") {
                Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.Top) {
                    // The 999rpx corner radius is far more than half of the 44rpx size, so the box
                    // is drawn as a full circle. dotBorder is applied after background, so the
                    // outline is drawn over the fill.
                    Box(
                        modifier = Modifier
                            .size(rpx(44))
                            .background(
                                if (form.on) Pal.brand else Pal.white,
                                RoundedCornerShape(rpx(999)),
                            )
                            .dotBorder()
                            .clickable { vm.toggleOn() },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The check mark is white on the brand fill when on, and light grey on
                        // white when off.
                        Text(text = "✓", fontSize = rpxText(26), color = if (form.on) Pal.white else Pal.ink30)
                    }
                    Spacer(Modifier.width(rpx(12)))
                    Text(text = if (form.on) "已上架" else "已下架", fontSize = rpxText(26), color = Pal.ink)
                }
            }
        }
        // 渠道套餐列表
        InnerTitle("线上渠道套餐（同一自营套餐可绑多渠道）")
        // Each entry's position is passed to every view-model callback to say which entry changed.
        // The visible counter is 1-based, so index 0 shows as number 1.
        form.entries.forEachIndexed { index, entry ->
            CardBox(modifier = Modifier.padding(horizontal = rpx(24), vertical = rpx(8))) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "第 ${index + 1} 个",
                        fontSize = rpxText(26),
                        color = Pal.ink,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f),
                    )
                    // The delete link appears only when there is more than one entry, so this UI
                    // cannot remove the last entry.
                    if (form.entries.size > 1) {
                        Text(
                            text = "删除",
                            fontSize = rpxText(24),
                            color = Pal.danger,
                            modifier = Modifier.clickable { vm.removeEntry(index) },
                        )
                    }
                }
                SimpleFormRow(label = "渠道", required = true) {
                    PickerField(
                        options = state.channels.map { it.label },
                        selectedIndex = entry.channelIndex,
                        display = state.channels.getOrNull(entry.channelIndex)?.label ?: "",
                        onSelect = { vm.onEntryChannel(index, it) },
                        placeholder = "选择渠道",
                        modifier = Modifier.weight(1f),
                    )
                }
                SimpleFormRow(label = "线上套餐名", required = true) {
                    // Edits are sent with a field key ("name" here, "price" below). The price is
                    // kept as raw text, and any number parsing is up to the view model.
                    SimpleTextField(
                        value = entry.name,
                        onValueChange = { vm.onEntryInput(index, "name", it) },
                        placeholder = "团购页上的套餐名",
                        modifier = Modifier.weight(1f),
                    )
                }
                SimpleFormRow(label = "线上售价", required = true) {
                    SimpleTextField(
                        value = entry.price,
                        onValueChange = { vm.onEntryInput(index, "price", it) },
                        placeholder = "顾客实付价（元）",
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
        // The add button shows only while there are fewer than 20 entries. At 20 it is no longer
        // drawn, so this UI cannot add a 21st.
        if (form.entries.size < 20) {
            Box(modifier = Modifier.padding(horizontal = rpx(24), vertical = rpx(12)), contentAlignment = Alignment.TopStart) {
                PlainButton(text = "＋ 添加另一个渠道套餐", onClick = { vm.addEntry() })
            }
        }
        Spacer(Modifier.height(rpx(24)))
    }
}

/** 开关圆点的细边框。 */
@Composable
private fun Modifier.dotBorder(): Modifier =
    this.then(
        Modifier.border(
            rpx(2),
            Pal.ink14,
            RoundedCornerShape(rpx(999)),
        ),
    )

/** 渠道码→中文。 */
fun channelTextOf(channel: String): String = when (channel) {
    "meituan" -> "美团"
    "douyin" -> "抖音"
    "other" -> "其他"
    else -> channel
}
