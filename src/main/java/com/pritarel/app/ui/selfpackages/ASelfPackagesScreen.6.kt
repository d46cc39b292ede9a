package com.pritarel.app.ui.selfpackages

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpxText

// Row builders used inside the package panel: a preset switch row, an includes text field,
// a description text field, and the small callbacks the panel invokes on the view model.
@Composable
internal fun RowScope.PresetSwitchRow(
    form: SelfPackageForm,
    model: ASelfPackagesViewModel,
    state: State<ASelfPackagesViewModel.UiState>,
) {
    Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
        // The label takes the remaining width, which keeps the switch pinned to the row's end.
        Text(
            "用作新建模板，不影响上下架",
            modifier = Modifier.weight(1f),
            color = Pal.ink45,
            fontSize = rpxText(22)
        )
        // The callback is remembered per model, so recomposition reuses one lambda and a new model
        // instance gets a fresh one. The switch is disabled while a save is in flight and whenever
        // isCs is set.
        Switch(
            checked = form.isPreset,
            onCheckedChange = remember(model) { { model.onPreset(it) } },
            enabled = !state.value.saving && !state.value.isCs
        )
    }
}

internal fun onCoverPicked(model: ASelfPackagesViewModel, id: Long, uri: String) {
    model.onCover(uri, id)
}

@Composable
internal fun RowScope.IncludesFieldRow(form: SelfPackageForm, model: ASelfPackagesViewModel) {
    // "includes" is the field key handed to onField. The lambda is remembered per model, as in the
    // preset switch.
    SimpleTextField(
        value = form.includes,
        placeholder = "如：底片40张 · 精修9张",
        onValueChange = remember(model) { { model.onField("includes", it) } },
        modifier = Modifier.weight(1f),
    )
}

@Composable
internal fun RowScope.DescriptionFieldRow(form: SelfPackageForm, model: ASelfPackagesViewModel) {
    SimpleTextField(
        value = form.description,
        placeholder = "选填",
        onValueChange = remember(model) { { model.onField("description", it) } },
        modifier = Modifier.weight(1f),
    )
}

/**
 * Fulfilment options are selected by a string key rather than a typed value.
 */
private fun togglePhotographerFulfill(model: ASelfPackagesViewModel) {
    model.toggleFulfill("photographer")
}

private fun toggleStoreBFulfill(model: ASelfPackagesViewModel) {
    model.toggleFulfill("storeB")
}
