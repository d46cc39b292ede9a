package com.pritarel.app.ui.orderdetail

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pritarel.app.ui.components.DatePickField
import com.pritarel.app.ui.components.PickerField
import com.pritarel.app.ui.components.TimePickField
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

// Rows of the edit sheet that pick a package, a package item and the expiry
// date and time.

/** Package picker. Shows the form's package name, or the order's one when the form's is blank. */
@Composable
fun RowScope.EditSheetPackageField(
  state: OrderDetailViewModel.UiState,
  form: OrderDetailViewModel.EditForm,
  model: OrderDetailViewModel,
) {
  // The package list must be non-empty: for an empty list lastIndex is -1 and coerceIn(0, -1)
  // throws. Clamping keeps a stale index in range, so index 5 over 3 packages selects index 2.
  PickerField(
    state.packages.map { it.name },
    form.packageIndex.coerceIn(0, state.packages.lastIndex),
    form.packageName.ifBlank { state.order?.packageName ?: "" },
    { model.selectPackage(it) },
  )
}

/** Package item picker over the items of the selected package. */
@Composable
fun RowScope.EditSheetPackageItemField(
  form: OrderDetailViewModel.EditForm,
  model: OrderDetailViewModel,
) {
  // Same precondition: packageItems must hold at least one item, or coerceIn throws on the empty
  // range.
  PickerField(
    form.packageItems.map { it.name },
    form.packageItemIndex.coerceIn(0, form.packageItems.lastIndex),
    form.packageItemName,
    { model.selectPackageItem(it) },
    "请选择套餐内容",
  )
}

/** Read-only name of the first package item, shown instead of a picker. */
@Composable
fun RowScope.EditSheetPackageItemName(form: OrderDetailViewModel.EditForm) {
  // Indexes the first item directly, so callers must show this only when packageItems is
  // non-empty.
  Text(
    form.packageItems[0].name,
    modifier = Modifier.weight(1f),
    color = Pal.ink,
    fontSize = 28.rpxText(),
  )
}

/** Expiry date and time side by side; an empty date means no expiry. */
@Composable
fun RowScope.EditSheetExpireRow(
  form: OrderDetailViewModel.EditForm,
  model: OrderDetailViewModel,
) {
  Row(
    modifier = Modifier.weight(1f),
    verticalAlignment = Alignment.Top,
  ) {
    // Equal weights give the date and time fields half the row each, less the spacer.
    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
      DatePickField(
        value = form.expireDate,
        placeholder = "选填，留空即永久有效",
        onValueChange = { d -> model.updateEdit { it.copy(expireDate = d) } },
      )
    }
    Spacer(Modifier.width(16.rpx()))
    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
      TimePickField(
        value = form.expireTime,
        placeholder = "截止时间",
        onValueChange = { t -> model.updateEdit { it.copy(expireTime = t) } },
      )
    }
  }
}
