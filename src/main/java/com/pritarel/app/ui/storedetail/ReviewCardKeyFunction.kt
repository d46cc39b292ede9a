/*
 * Turns a key lambda that takes an item into one that takes an index into items.
 */
package com.pritarel.app.ui.storedetail

class ReviewCardKeyFunction(
  private val key: (String) -> Any,
  private val items: List<String>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return key(items[index])
  }
}
