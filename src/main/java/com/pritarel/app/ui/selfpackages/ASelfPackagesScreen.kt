package com.pritarel.app.ui.selfpackages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.ImageCropOverlay
import com.pritarel.app.ui.components.CropRequest
import com.pritarel.app.ui.components.ModalConfirm
import com.pritarel.app.ui.components.PageScaffold

@Composable
fun ASelfPackagesScreen() {
    val model: ASelfPackagesViewModel = viewModel()
    val uiState = model.state.collectAsState()
    val state by uiState
    val navigator = ServiceLocator.navigator
    val cropRequest = remember { mutableStateOf<CropRequest?>(null) }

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
            dangerConfirm = true,
        )
    }

    PageScaffold(
        title = "自营套餐",
        showBack = true,
        onBack = navigator::pop,
    ) {
        selfPackagesContent(uiState, model, this)
    }

    if (state.panelOpen && !state.isCs) {
        // Changing panelVersion throws away the panel's remembered state, so each open starts from
        // the model's current edit state.
        key(state.panelVersion) {
            PackagePanel(
                model = model,
                onPickImage = { handleCropPicked(uiState, cropRequest, it) },
            )
        }
    }

    // The crop request is held outside the keyed panel, so a pending crop survives when the panel
    // is recreated.
    cropRequest.value?.let { request ->
        ImageCropOverlay(
            request = request,
            onDismiss = { handleCropCanceled(cropRequest) },
        )
    }
}

// Preset packages offered as starting points when adding a new package.
internal val SELF_PACKAGE_TEMPLATES = listOf(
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
