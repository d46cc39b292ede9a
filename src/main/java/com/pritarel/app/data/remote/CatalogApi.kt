/*
 * Reads the photo-store directory through ApiClient: a list, optionally filtered by query flags,
 * and one store's detail. Both results are decoded with AppJson defaults.
 */
package com.pritarel.app.data.remote

import com.pritarel.app.core.ApiClient
import com.pritarel.app.core.decode
import com.pritarel.app.data.model.CatalogStore
import com.pritarel.app.data.model.ListResponse
import com.pritarel.app.data.model.StoreBDetailResponse

/** 摄影店（B 店）目录。 */
class CatalogApi(private val api: ApiClient) {

    private companion object {
        const val STORES = "/api/catalog/stores"
        /**
         * Example: id 42 gives "/api/catalog/stores/42".
         */
        fun storePath(id: Long) = "$STORES/$id"
    }

    /** 摄影店列表；nearby 按距离排序，photoOnly 只要摄影店 */
    suspend fun list(nearby: Boolean = false, photoOnly: Boolean = false): ListResponse<CatalogStore> =
        decode(
            api.get(STORES, mapOf("nearby" to flag(nearby), "photoOnly" to flag(photoOnly))),
            ListResponse.serializer(CatalogStore.serializer()),
        )

    /** 摄影店详情 + 套餐 + 评价 */
    suspend fun detail(storeBId: Long): StoreBDetailResponse =
        decode(api.get(storePath(storeBId)), StoreBDetailResponse.serializer())

    /**
     * An off flag becomes null, which ApiClient leaves out, so list(nearby = true) requests only
     * "?nearby=1" and list() sends no query.
     */
    private fun flag(on: Boolean): Int? = if (on) 1 else null
}
