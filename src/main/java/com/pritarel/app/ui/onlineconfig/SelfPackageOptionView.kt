/*
 * Immutable pairing of a numeric id with the text shown for it.
 */
package com.pritarel.app.ui.onlineconfig

data class SelfPackageOptionView(
    val id: Long,
    val display: String,
)
