package com.pritarel.app.ui.selfpackages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.BusinessLoadMoreFooter
import com.pritarel.app.ui.components.BusinessLoadingState
import com.pritarel.app.ui.components.BusinessSuspenseBoundary
import com.pritarel.app.ui.components.EmptyStateCard
import com.pritarel.app.ui.components.ErrorStateCard
import com.pritarel.app.ui.components.ImageCropOverlay
import com.pritarel.app.ui.components.CropRequest
import com.pritarel.app.ui.components.ModalConfirm
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.WaIcon
import com.pritarel.app.ui.components.WaIconType

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ASelfPackagesScreen() {
    val model: ASelfPackagesViewModel = viewModel()
    val state by model.state.collectAsState()
    val navigator = ServiceLocator.navigator
    var cropRequest by remember { mutableStateOf<CropRequest?>(null) }

    // Keyed on Unit, so this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        model.load()
    }

    // The dialog stays up while deleteConfirm is non-null. Dismissing it clears that field through
    // the model.
    state.deleteConfirm?.let { item ->
        ModalConfirm(
            title = "删除套餐",
            message = "确定删除「${item.name}」吗？删除后不可恢复。",
            onDismiss = model::closeDeleteConfirm,
            onConfirm = { model.delete(item.id) },
            danger = true,
        )
    }

    PageScaffold(
        title = "自营套餐",
        canGoBack = true,
        onBackClick = navigator::pop,
    ) {
        // The full-screen loader appears only on a first load: no items yet, no error, and not a
        // pull-to-refresh. Any other loading state keeps the list on screen and shows progress
        // through the refresh indicator or the footer.
        if (state.isLoading && !state.isRefreshing && state.items.isEmpty() && !state.error) {
            BusinessLoadingState(
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
        } else {
            PullToRefreshBox(
                isRefreshing = state.isRefreshing,
                onRefresh = { model.refresh() },
                modifier = Modifier.fillMaxWidth().weight(1f),
            ) {
                // Loading is passed as false because the branch above and the footer already show
                // progress. Error and empty states replace the list only when there are no items
                // to show.
                BusinessSuspenseBoundary(
                    loading = false,
                    error = state.error && state.items.isEmpty(),
                    empty = !state.error && state.items.isEmpty(),
                    errorMessage = "自营套餐加载失败",
                    emptyMessage = "暂无自营套餐",
                    actionText = "重新加载",
                    onAction = { model.load() },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(
                            start = 12.dp,
                            top = 8.dp,
                            end = 12.dp,
                            bottom = 24.dp,
                        ),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // If a reload fails while items are already loaded, this inline card keeps
                        // the stale list visible instead of replacing it.
                        if (state.error && state.items.isNotEmpty()) {
                            item(key = "load-error") {
                                ErrorStateCard(
                                    title = "加载失败",
                                    description = state.errMsg.ifEmpty { "自营套餐加载失败" },
                                    actionText = "重试",
                                    onAction = { model.load() },
                                )
                            }
                        }
                        // In CS mode the screen is read-only. The add button and templates are
                        // hidden here, and the edit panel is blocked further down.
                        if (!state.isCs) {
                            item(key = "add-action") {
                                Button(
                                    onClick = model::openAdd,
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(12.dp),
                                ) {
                                    WaIcon(
                                        type = WaIconType.Plus,
                                        size = 16.dp,
                                        color = MaterialTheme.colorScheme.onPrimary,
                                    )
                                    Text(
                                        text = if (SELF_PACKAGE_TEMPLATES.isEmpty()) {
                                            "添加套餐"
                                        } else {
                                            "基于模板新增套餐"
                                        },
                                        modifier = Modifier.padding(start = 6.dp),
                                    )
                                }
                            }
                            if (SELF_PACKAGE_TEMPLATES.isNotEmpty()) {
                                item(key = "template-title") {
                                    SectionTitle("参考模板 ${SELF_PACKAGE_TEMPLATES.size} 个")
                                }
                                // Templates are keyed by name, so every name in
                                // SELF_PACKAGE_TEMPLATES must be unique. Duplicate keys make
                                // LazyColumn throw.
                                items(SELF_PACKAGE_TEMPLATES, key = { it.name }) { template ->
                                    TemplateCard(
                                        template = template,
                                        onClick = { openAdd(model, template) },
                                    )
                                }
                            }
                        }
                        item(key = "list-title") {
                            SectionTitle("当前共 ${state.total} 个套餐")
                        }
                        if (state.items.isEmpty()) {
                            item(key = "empty-list") {
                                EmptyStateCard(
                                    title = "暂无自营套餐",
                                    description = if (state.isCs) {
                                        "暂无自营套餐"
                                    } else {
                                        "点击上方添加套餐开始配置"
                                    },
                                )
                            }
                        } else {
                            // Keyed by id, so ids must be unique within the loaded pages.
                            items(state.items, key = { it.id }) { item ->
                                SelfPackageCard(
                                    item = item,
                                    readOnly = state.isCs,
                                    onEdit = { model.openEdit(item) },
                                    onToggle = { model.toggle(item) },
                                    onDelete = { model.requestDelete(item) },
                                )
                            }
                        }
                        // The spinner and the end-of-list marker show only when items exist. An
                        // empty first load uses the full-screen loader or the empty state instead.
                        item(key = "load-more") {
                            BusinessLoadMoreFooter(
                                loading = state.isLoading && state.items.isNotEmpty(),
                                exhausted = !state.hasMore && state.items.isNotEmpty(),
                            )
                        }
                    }
                }
            }
        }
    }

    if (state.panelOpen && !state.isCs) {
        // Changing panelVersion throws away the panel's remembered state, so each open starts from
        // the model's current edit state.
        key(state.panelVersion) {
            PackagePanel(
                model = model,
                onCropRequest = { cropRequest = it },
            )
        }
    }

    // The crop request is held outside the keyed panel, so a pending crop survives when the panel
    // is recreated.
    cropRequest?.let { request ->
        ImageCropOverlay(
            request = request,
            onDismiss = { cropRequest = null },
        )
    }
}

/**
 * A null template gives a blank form with serviceType "makeup". Template fields that are missing
 * become "". Original price, done count and deposit are never taken from a template, and the
 * template's tip is not copied.
 */
private fun openAdd(model: ASelfPackagesViewModel, template: SelfPackageTemplate?) {
    model.openAdd(
        SelfPackageEditState(
            name = template?.name ?: "",
            serviceType = template?.serviceType ?: "makeup",
            desc = template?.desc ?: "",
            displayPrice = template?.displayPrice ?: "",
            originPrice = "",
            doneCount = "",
            hairTime = template?.hairTime ?: "",
            photoTime = template?.photoTime ?: "",
            requireDeposit = false,
        ),
    )
}

// Preset packages offered as starting points when adding a new package.
private val SELF_PACKAGE_TEMPLATES = listOf(
    SelfPackageTemplate(
        name = "轻妆汉服体验（妆造+发型）",
        serviceType = "makeup",
        displayPrice = "108",
        hairTime = "约 1 小时",
        desc = "汉服妆面 + 发型 + 头饰 + 汉服 1 套",
        tip = "到店妆造后自由拍摄，适合首次体验汉服的顾客。",
    ),
    SelfPackageTemplate(
        name = "精致汉服妆造（含头饰道具）",
        serviceType = "makeup",
        displayPrice = "168",
        hairTime = "约 1.5 小时",
        desc = "精致妆面 + 发型 + 头饰 + 汉服 2 套 + 团扇/油纸伞道具",
        tip = "适合写真、约会、节日出游的完整妆造。",
    ),
    SelfPackageTemplate(
        name = "汉服妆造+外景跟拍（1小时）",
        serviceType = "both",
        displayPrice = "238",
        hairTime = "约 1.5 小时",
        photoTime = "约 1 小时",
        desc = "汉服妆造 + 汉服 1 套 + 外景跟拍 1 小时 + 精修 9 张",
        tip = "妆造后由摄影师带到附近景点拍摄，底片全送、精修 9 张。",
    ),
    SelfPackageTemplate(
        name = "双景点汉服跟拍（含精修12张）",
        serviceType = "both",
        displayPrice = "328",
        hairTime = "约 1.5 小时",
        photoTime = "约 2 小时",
        desc = "汉服妆造 + 汉服 2 套 + 2 个景点跟拍 + 精修 12 张",
        tip = "适合想要多场景出片的顾客，可拍两个不同风格景点。",
    ),
    SelfPackageTemplate(
        name = "大唐不夜城夜景跟拍",
        serviceType = "both",
        displayPrice = "398",
        hairTime = "约 1.5 小时",
        photoTime = "约 2 小时",
        desc = "唐风妆造 + 汉服 1 套 + 夜景跟拍 + 精修 12 张",
        tip = "夜景灯光氛围感出片，建议提前预约黄金时段。",
    ),
    SelfPackageTemplate(
        name = "情侣/闺蜜双人汉服跟拍",
        serviceType = "both",
        displayPrice = "468",
        hairTime = "约 2 小时",
        photoTime = "约 2 小时",
        desc = "双人汉服妆造 + 服装 2 套 + 外景跟拍 + 精修 16 张",
        tip = "两人同行套餐，可拍情侣、闺蜜或姐妹写真。",
    ),
    SelfPackageTemplate(
        name = "亲子/儿童汉服写真",
        serviceType = "both",
        displayPrice = "198",
        hairTime = "约 1 小时",
        photoTime = "约 1 小时",
        desc = "儿童/亲子汉服妆造 + 服装 1-2 套 + 跟拍 + 精修 9 张",
        tip = "轻妆造、拍摄节奏轻松，适合小朋友与亲子家庭。",
    ),
    SelfPackageTemplate(
        name = "纯摄影·汉服外景跟拍",
        serviceType = "photography",
        displayPrice = "168",
        photoTime = "约 1 小时",
        desc = "外景跟拍 1 小时 + 底片全送 + 精修 9 张（服装妆造另计）",
        tip = "顾客自带妆造，仅提供摄影师与后期精修。",
    ),
)
