/*
 * Key function that returns null for every item it is given.
 */
package com.pritarel.app.ui.bills

object BillCardNullKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
