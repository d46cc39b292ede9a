package com.pritarel.app.ui.selfpackages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.CropRequest
import com.pritarel.app.ui.components.Hairline
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.components.PickImageField
import com.pritarel.app.ui.components.PlainButton
import com.pritarel.app.ui.components.SimpleFormRow
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

// Content of the package panel's bottom sheet: form rows, cover picker and the
// photographer / store fulfilment options.
@Composable
internal fun ColumnScope.PackagePanelContent(
    form: SelfPackageForm,
    model: ASelfPackagesViewModel,
    onPickCover: (CropRequest) -> Unit,
    state: State<ASelfPackagesViewModel.UiState>,
) {
    // Template and preset rows only for a fresh, not-yet-saved package
    if (state.value.panelId == 0L && !state.value.saving && !state.value.creationUnconfirmed) {
        SimpleFormRow("热门模板", false) { TemplatePicker(model) }
        // Presets come from the same package list, keeping only entries whose isPreset is exactly
        // 1.
        val presets = state.value.list.filter { it.isPreset == 1 }
        SimpleFormRow("从预设套用", false) { PresetPicker(presets, model) }
    }

    // isNotBlank means an error made only of whitespace shows nothing.
    if (state.value.saveError.isNotBlank()) {
        Text(
            state.value.saveError,
            modifier = Modifier.padding(horizontal = 28.rpx, vertical = 12.rpx),
            color = Pal.danger,
            fontSize = 24.rpxText,
        )
    }

    SimpleFormRow("套餐名称", required = true) { PackageNameField(form, model) }
    SimpleFormRow("服务类型", required = true) { ServiceTypePicker(form, model, state) }
    SimpleFormRow("价格", required = true) { PriceField(form, model) }
    SimpleFormRow("拍摄时长", required = false) { DurationField(form, model) }

    val currentService = state.value.serviceTypes.getOrNull(form.serviceTypeIndex)
    // A missing service type gives null, which is not in the list, so the makeup rows are hidden
    // until a valid "makeup" or "both" type is selected.
    if (currentService?.value in listOf("makeup", "both")) {
        SimpleFormRow("妆造时长", required = false) { MakeupDurationField(form, model) }
        SimpleFormRow("化妆师工资", required = false) { MakeupWageField(form, model) }
    }

    SimpleFormRow("预设套餐", required = false) { PresetSwitchRow(form, model, state) }

    // The cover callback captures the panel version at composition time and passes it to
    // coverPicked with the chosen image. Keying remember on both model and panelVersion gives a
    // fresh callback whenever the version changes, so a pick always carries the current version.
    val imgCheckVer = state.value.panelVersion
    PickImageField(
        label = "封面", value = form.cover, aspectRatio = 4f / 3f, targetLongEdge = 800,
        hint = "建议 4:3 横图",
        onPicked = remember(model, imgCheckVer) { { onCoverPicked(model, imgCheckVer, it) } }, onPickImage = onPickCover,
    )

    SimpleFormRow("包含内容", required = false) { IncludesFieldRow(form, model) }
    SimpleFormRow("描述", required = false) { DescriptionFieldRow(form, model) }

    // 履约方（可同时勾选）
    val curService = state.value.serviceTypes.getOrNull(form.serviceTypeIndex)?.value ?: "both"
    // An out-of-range serviceTypeIndex or an empty serviceTypes list falls back to "both", so the
    // fulfilment section stays visible. Only an explicit "makeup" service hides it.
    if (curService != "makeup") {
        Hairline(Modifier.padding(vertical = 16.rpx))
        InnerTitle("履约方（可同时勾选两类）", required = true)

        Row(Modifier.padding(horizontal = 28.rpx), verticalAlignment = Alignment.Top) {
            // Remembering the lambda per model keeps the same onClick instance across
            // recompositions instead of building a new one each pass.
            val photogTogglePkg = remember(model) { { model.toggleFulfill("photographer") } }
            Row(Modifier.weight(1f).clickable(onClick = photogTogglePkg), verticalAlignment = Alignment.CenterVertically) {
                CheckSquare(form.fulfillPhotographer)
                Spacer(Modifier.width(12.rpx))
                Text("摄影师 · 手动派单驻店摄影师", color = Pal.ink, fontSize = 24.rpxText)
            }
        }
        Spacer(Modifier.height(12.rpx))
        Row(Modifier.padding(horizontal = 28.rpx), verticalAlignment = Alignment.Top) {
            val storeBTogglePkg = remember(model) { { model.toggleFulfill("storeB") } }
            Row(Modifier.weight(1f).clickable(onClick = storeBTogglePkg), verticalAlignment = Alignment.CenterVertically) {
                CheckSquare(form.fulfillStoreB)
                Spacer(Modifier.width(12.rpx))
                Text("摄影店 · 绑定承接店套餐", color = Pal.ink, fontSize = 24.rpxText)
            }
        }

        // Store cards and the add button render only while store fulfilment is checked.
        if (form.fulfillStoreB) {
            Spacer(Modifier.height(16.rpx))
            form.storeList.forEachIndexed { idx, item ->
                CardBox(Modifier.padding(horizontal = 24.rpx, vertical = 8.rpx)) {
                    StoreCard(item, model, idx, state.value)
                }
            }
            Box(Modifier.padding(horizontal = 24.rpx, vertical = 12.rpx), contentAlignment = Alignment.TopStart) {
                val addStorePkg = remember(model) { { model.addStore() } }
                PlainButton("＋ 添加摄影店（最多 20 家）", onClick = addStorePkg)
            }
        }
    }

    Spacer(Modifier.height(24.rpx))
}
