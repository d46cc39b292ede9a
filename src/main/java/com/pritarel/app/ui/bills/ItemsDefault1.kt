package com.pritarel.app.ui.bills

/**
 * Ignores its argument and always returns null, whatever item is passed.
 */
object ItemsDefault1 : Function1<Any?, Nothing?> {
    override fun invoke(index: Any?): Nothing? = null
}
