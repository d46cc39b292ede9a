/*
 * Toggles one row on the server, then reloads the list. Any exception is swallowed, so the list is
 * simply not refreshed.
 */
package com.pritarel.app.ui.selfpackages

import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.SelfPackageItem

internal suspend fun ASelfPackagesViewModel.toggleSelfPackageRow(row: SelfPackageItem) {
    try {
        ServiceLocator.storeAApi.toggleSelfPackage(row.id)
        load()
    } catch (_: Exception) {
    }
}
