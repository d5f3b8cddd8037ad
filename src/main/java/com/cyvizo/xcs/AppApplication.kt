/*
 * Application subclass that stores itself in a static holder at startup, then opens the database
 * early, registers activity lifecycle callbacks and starts error reporting, in that order.
 */
package com.cyvizo.xcs

import android.app.Application
import android.content.Context

import com.cyvizo.xcs.database.AppDatabase
import com.cyvizo.xcs.util.ActivityHelper
import com.cyvizo.xcs.util.sentry.XcsSentry

class AppApplication : Application() {
    companion object {
        var instance: AppApplication? = null

        /**
         * Null until onCreate has run, so reads made before then get null.
         */
        val context: Context?
            get() = instance
    }

    override fun onCreate() {
        super.onCreate()
        instance = this

        //预加载数据库
        AppDatabase.getDatabase(this)

        ActivityHelper.registerCallbacks(this)

        XcsSentry.init(this)
    }
}
