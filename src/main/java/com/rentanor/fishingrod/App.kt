/*
 * Sets up the process at start: keeps a static reference to the application, routes uncaught
 * exceptions to the crash handler, sends any pending crash report in the background and checks for
 * updates.
 */
package com.rentanor.fishingrod

import android.app.Application
import com.rentanor.fishingrod.crash.CrashReportExceptionHandler
import com.rentanor.fishingrod.update.UpdateManager
import com.rentanor.fishingrod.util.ThreadUtil

class App : Application() {

    companion object {
        /**
         * Read through instance(); as a lateinit field it throws if read before onCreate has set
         * it.
         */
        private lateinit var application: App

        fun instance(): App {
            return application
        }
    }

    override fun onCreate() {
        super.onCreate()
        application = this
        Thread.setDefaultUncaughtExceptionHandler(CrashReportExceptionHandler.instance)
        ThreadUtil.runInBackground { CrashReportExceptionHandler.instance.reportPendingCrash() }
        UpdateManager.instance.checkUpdate()
    }
}
