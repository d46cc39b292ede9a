package com.pritarel.app.ui.selfpackages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.pritarel.app.data.model.SelfPackageItem
import com.pritarel.app.ui.components.PickerField
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.util.Format

/** 参考热门汉服套餐下拉选择 */
@Composable
fun RowScope.TemplatePicker(model: ASelfPackagesViewModel) {
  // Labels keep the order of SELF_PACKAGE_TEMPLATES, since applyTemplate receives the picked
  // position, not a template.
  val options = SELF_PACKAGE_TEMPLATES.map { "${it.name} · ¥${it.price} 起" }
  // Index -1 and an empty display value keep nothing selected, so the field always shows its
  // placeholder and each pick only fills the form.
  PickerField(
    options = options,
    selectedIndex = -1,
    display = "",
    onSelect = model::applyTemplate,
    placeholder = "参考热门汉服套餐，点击填入",
    modifier = Modifier.weight(1f),
  )
}

@Composable
fun RowScope.PresetPicker(presets: List<SelfPackageItem>, model: ASelfPackagesViewModel) {
  val options = presets.map { "${it.name} · ${Format.formatMoney(it.price)}" }
  PickerField(
    options = options,
    selectedIndex = -1,
    display = "",
    onSelect = { index -> presets.getOrNull(index)?.let { model.applyPreset(it.id) } },
    placeholder = if (presets.isEmpty()) "暂无预设套餐" else "选择预设（生成新套餐）",
    modifier = Modifier.weight(1f),
  )
}

@Composable
fun RowScope.PackageNameField(form: SelfPackageForm, model: ASelfPackagesViewModel) {
  SimpleTextField(
    value = form.name, placeholder = "请填写套餐名称", onValueChange = { model.onField("name", it) },
    modifier = Modifier.weight(1f),
  )
}

@Composable
fun RowScope.ServiceTypePicker(
  form: SelfPackageForm,
  model: ASelfPackagesViewModel,
  state: State<ASelfPackagesViewModel.UiState>,
) {
  val panel = state.value
  val labels = panel.serviceTypes.map { it.label }
  PickerField(
    options = labels,
    selectedIndex = form.serviceTypeIndex,
    display = panel.serviceTypes.getOrNull(form.serviceTypeIndex)?.label.orEmpty(),
    onSelect = model::onServiceType,
    modifier = Modifier.weight(1f),
  )
}

@Composable
fun RowScope.PriceField(form: SelfPackageForm, model: ASelfPackagesViewModel) {
  SimpleTextField(
    value = form.price, placeholder = "元",
    onValueChange = { model.onField("price", it) }, modifier = Modifier.weight(1f),
  )
}

@Composable
fun RowScope.DurationField(form: SelfPackageForm, model: ASelfPackagesViewModel) {
  SimpleTextField(
    value = form.duration, placeholder = "如：2小时",
    onValueChange = { model.onField("duration", it) }, modifier = Modifier.weight(1f),
  )
}

@Composable
fun RowScope.MakeupDurationField(form: SelfPackageForm, model: ASelfPackagesViewModel) {
  SimpleTextField(
    value = form.makeupDuration, placeholder = "选填，如：1小时（最多20字）",
    onValueChange = { model.onField("makeupDuration", it) }, modifier = Modifier.weight(1f),
  )
}

@Composable
fun RowScope.MakeupWageField(form: SelfPackageForm, model: ASelfPackagesViewModel) {
  SimpleTextField(
    value = form.makeupWage, placeholder = "元，派化妆师时默认结算",
    onValueChange = { model.onField("makeupWage", it) }, modifier = Modifier.weight(1f),
  )
}
