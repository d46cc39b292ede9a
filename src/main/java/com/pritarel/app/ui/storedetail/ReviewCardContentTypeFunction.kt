/*
 * Turns a content-type lambda that takes an item into one that takes an index into items.
 */
package com.pritarel.app.ui.storedetail

class ReviewCardContentTypeFunction(
  private val contentType: (String) -> Any?,
  private val items: List<String>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
