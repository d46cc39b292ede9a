package com.pritarel.app.ui.verify

import com.pritarel.app.data.model.OrderItem

// Default lambda for the lazy list items: every item yields null.
object AVerifyNullKey : (OrderItem) -> Any? {
  /**
   * A null key makes the lazy list fall back to position-based item identity.
   */
  override fun invoke(item: OrderItem): Any? = null
}
