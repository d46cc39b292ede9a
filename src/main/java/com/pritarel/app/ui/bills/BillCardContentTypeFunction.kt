/*
 * Maps a list index to its item's content type through the wrapped function.
 */
package com.pritarel.app.ui.bills

class BillCardContentTypeFunction(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
