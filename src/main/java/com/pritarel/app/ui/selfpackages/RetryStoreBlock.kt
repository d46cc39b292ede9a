/*
 * Refetches a store's detail by storeBId and merges its packages into the loaded row. On failure,
 * the row stops loading and gets an error message, while its earlier binding stays in place.
 */
package com.pritarel.app.ui.selfpackages

import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.StoreBDetailResponse
import java.util.concurrent.CancellationException

internal suspend fun retryStoreBlock(
    row: StoreRow,
    model: ASelfPackagesViewModel,
    s: ASelfPackagesViewModel.UiState,
    requestKey: Long
) {
    try {
        val detail: StoreBDetailResponse = ServiceLocator.catalogApi.detail(row.storeBId)
        // Both outcomes go through updateLoadedStore with the panelVersion from the passed state
        // and the same requestKey, each transforming the row it supplies.
        model.updateLoadedStore(s.panelVersion, requestKey) { r ->
            r.withPackages(detail.packages)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the general catch below does not turn a cancelled coroutine
        // into a row error.
        throw e
    } catch (e: Exception) {
        // Keep the existing binding and show a retry hint on the row
        model.updateLoadedStore(s.panelVersion, requestKey) { r ->
            r.copy(loading = false, loadError = "套餐加载失败，原绑定已保留，请重试")
        }
    }
}
