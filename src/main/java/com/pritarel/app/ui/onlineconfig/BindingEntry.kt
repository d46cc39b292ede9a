/*
 * Immutable binding row: an integer key plus defaulted channel index, name and price strings.
 */
package com.pritarel.app.ui.onlineconfig

data class BindingEntry(
    val key: Int,
    val channelIndex: Int = 0,
    val name: String = "",
    val price: String = "",
)
