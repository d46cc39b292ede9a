package com.pritarel.app.ui.selfpackages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.pritarel.app.ui.components.PickerField
import com.pritarel.app.ui.components.PlainButton
import com.pritarel.app.ui.components.SimpleFormRow
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

// Rows are addressed by position i in every model callback.
// One card per store row: header actions, store picker, load status, package picker and items.
@Composable
internal fun StoreCard(row: StoreRow, model: ASelfPackagesViewModel, i: Int, ui: ASelfPackagesViewModel.UiState) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = if (row.isDefault) "默认店" else "备选店",
            fontSize = rpxText(26), fontWeight = FontWeight.SemiBold,
            color = if (row.isDefault) Pal.ink else Pal.ink65,
            modifier = Modifier.weight(1f),
        )
        Text(
            text = "设为默认",
            fontSize = rpxText(24), color = Pal.ink65,
            modifier = Modifier.clickable { model.setDefaultStore(i) },
        )
        Spacer(Modifier.width(rpx(16)))
        Text(
            text = "删除",
            fontSize = rpxText(24), color = Pal.danger,
            modifier = Modifier.clickable { model.removeStore(i) },
        )
    }
    SimpleFormRow(label = "摄影店", required = true) {
        PickerField(
            options = ui.coopStores.map { it.second },
            selectedIndex = row.storeBIndex,
            display = row.storeBName.ifBlank { "选择摄影店" },
            onSelect = { idx -> model.pickStore(i, idx) },
            modifier = Modifier.weight(1f),
        )
    }
    // The loading text takes precedence over any error, and retry is offered only for an
    // error.
    if (row.loading) {
        Text("正在加载套餐...", fontSize = rpxText(24), color = Pal.ink45)
    } else if (row.loadError.isNotBlank()) {
        Text(row.loadError, fontSize = rpxText(24), color = Pal.danger)
        PlainButton("重试加载套餐", onClick = { model.retryStore(i) })
    }
    if (row.storeBId > 0) {
        SimpleFormRow(label = "摄影店套餐", required = true) {
            // When packageIndex matches no loaded package, the stored packageName is shown
            // instead, so a previously bound name stays visible.
            PickerField(
                options = row.packages.map { it.name },
                selectedIndex = row.packageIndex,
                display = row.packages.getOrNull(row.packageIndex)?.name ?: row.packageName,
                onSelect = { idx -> model.pickStorePackage(i, idx) },
                placeholder = "请选择可用套餐",
                modifier = Modifier.weight(1f),
            )
        }
        // This warning appears only after loading has finished without an error, so a list
        // still loading or failed to load is not reported as unavailable.
        if (!row.loading && row.loadError.isBlank() && row.packageIndex < 0) {
            Text("原绑定套餐不可用或尚未选择，请重新选择", fontSize = rpxText(22), color = Pal.danger)
        }
    }
    // The content picker is hidden when there is at most one item and none is bound yet.
    // It still shows a single item once packageItemId is set.
    if (row.items.size > 1 || row.packageItemId != null) {
        SimpleFormRow(label = "套餐内容") {
            PickerField(
                options = row.items.map { item ->
                    val ri = item.remainingItems.sumOf { it.remain }
                    // Each label sums remain and total over all remainingItems, so remains
                    // 2 and 3 out of totals 5 and 5 show as "5/10". The name falls back
                    // from itemName to fullName to groupItemName.
                    val tl = item.remainingItems.sumOf { it.total }
                    "${item.itemName.ifBlank { item.fullName.ifBlank { item.groupItemName } }} (${item.groupItemName} $ri/$tl)"
                },
                selectedIndex = row.packageItemIndex,
                display = row.packageItemName,
                onSelect = { idx -> model.pickStoreItem(i, idx) },
                placeholder = "请选择套餐内容",
                modifier = Modifier.weight(1f),
            )
        }
    }
}
