/*
 * Turns a content-type lambda that takes an order into one that takes an index, reading the order
 * at items[index].
 */
package com.pritarel.app.ui.verify

import com.pritarel.app.data.model.OrderItem

class AVerifyContentTypeFunction(
  private val contentType: (OrderItem) -> Any?,
  private val items: List<OrderItem>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
