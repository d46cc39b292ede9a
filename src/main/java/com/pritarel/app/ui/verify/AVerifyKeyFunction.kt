/*
 * Turns a key lambda that takes an order into one that takes an index, reading the order at
 * items[index].
 */
package com.pritarel.app.ui.verify

import com.pritarel.app.data.model.OrderItem

class AVerifyKeyFunction(
  private val key: (OrderItem) -> Any,
  private val items: List<OrderItem>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return key(items[index])
  }
}
