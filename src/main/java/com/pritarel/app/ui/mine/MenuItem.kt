/*
 * Holds one menu row's icon, label, locked flag and click action.
 */
package com.pritarel.app.ui.mine

internal data class MenuItem(val icon: String, val label: String, val locked: Boolean, val onClick: () -> Unit)
