/*
 * Draws the order at a given index as a verify card. Tapping the card asks the view model to open
 * that order's detail by id.
 */
package com.pritarel.app.ui.verify

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pritarel.app.data.model.OrderItem

class AVerifyItemContent(
  private val items: List<OrderItem>,
  private val vm: AVerifyViewModel,
) {

  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val order = items[index]
    // Only a verifyStatus of exactly "rejected" marks the card as unpassed.
    VerifyOrderCard(order = order, unpassed = order.verifyStatus == "rejected", onClick = { vm.openDetail(order.id) })
  }
}
