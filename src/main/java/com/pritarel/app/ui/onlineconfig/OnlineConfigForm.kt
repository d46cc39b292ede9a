/*
 * Immutable form state that defaults to self index -1, switched on, and one entry keyed 1.
 */
package com.pritarel.app.ui.onlineconfig

data class OnlineConfigForm(
    val selfIndex: Int = -1,
    val on: Boolean = true,
    val entries: List<BindingEntry> = listOf(BindingEntry(key = 1)),
)
