/*
 * Draws one lazy-list row: the bill at index i becomes a BillCard, labelled with the view model's
 * payment-method text.
 */
package com.pritarel.app.ui.bills

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.pritarel.app.data.model.BillItem

class BillCardItemContent(private val items: List<BillItem>, private val vm: BillsViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val b = items[i]
        BillCard(b, vm.payMethodText(b.payMethod))
    }
}
