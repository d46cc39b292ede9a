package com.pritarel.app.ui.storedetail

// Default lambda for the lazy list items: every item yields null.
object ReviewCardNullKey : (String) -> Any? {
  /**
   * A null key makes the lazy list fall back to position-based item identity.
   */
  override fun invoke(item: String): Any? = null
}
