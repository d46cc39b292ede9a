/*
 * Builds the app-wide dependency graph once from PritarelApp. Session comes first, ApiClient wraps
 * it, and each API class wraps that same ApiClient, so all of them share one token source. The
 * navigator's start route depends on whether Session loaded a persisted token. Every field is
 * lateinit, so reading one before init throws UninitializedPropertyAccessException.
 */
package com.pritarel.app.core

import android.content.Context
import com.pritarel.app.data.remote.AuthApi
import com.pritarel.app.data.remote.CatalogApi
import com.pritarel.app.data.remote.CommonApi
import com.pritarel.app.data.remote.OrdersApi
import com.pritarel.app.data.remote.StoreAApi
import com.pritarel.app.ui.nav.AppNavigator
import com.pritarel.app.ui.nav.Route

/** 全局单例：应用启动时（任何 ViewModel 之前）由 [init] 建好。 */
object ServiceLocator {
    /**
     * Always the application context, never an activity, so it can be held for the whole process.
     */
    lateinit var appContext: Context
        private set
    lateinit var navigator: AppNavigator
        private set
    lateinit var session: Session
        private set
    lateinit var api: ApiClient
        private set
    lateinit var storeAApi: StoreAApi
        private set
    lateinit var ordersApi: OrdersApi
        private set
    lateinit var catalogApi: CatalogApi
        private set
    lateinit var commonApi: CommonApi
        private set
    lateinit var authApi: AuthApi
        private set

    /**
     * The order matters: ApiClient needs session, and every API class needs api.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        session = Session(appContext)
        api = ApiClient(session)
        storeAApi = StoreAApi(api)
        ordersApi = OrdersApi(api)
        catalogApi = CatalogApi(api)
        commonApi = CommonApi(api)
        authApi = AuthApi(api)
        // 已登录进首页，否则进登录页
        navigator = AppNavigator(if (session.state.value.token.isNotEmpty()) Route.Home else Route.Login)
    }
}
