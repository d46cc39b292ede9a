/*
 * Application entry point that builds ServiceLocator and hands the application context to
 * AOnlineConfigViewModel before any activity starts.
 */
package com.pritarel.app

import android.app.Application
import com.pritarel.app.core.ServiceLocator

class PritarelApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ServiceLocator.init(this)
        com.pritarel.app.ui.onlineconfig.AOnlineConfigViewModel.appContext = this
    }
}
