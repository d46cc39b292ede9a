/*
 * Deletes a self package by id through the store API. Only after that call returns does it show a
 * toast and reload the model.
 */
package com.pritarel.app.ui.selfpackages

import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator

internal suspend fun deleteSelfPackageBlock(id: Long, model: ASelfPackagesViewModel) {
    try {
        ServiceLocator.storeAApi.deleteSelfPackage(id)
        AppEvents.toast("已删除")
        model.load()
    } catch (e: Exception) {
    }
}
