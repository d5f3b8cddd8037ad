package com.cyvizo.xcs.util

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Keeps the app's live activities, in creation order, through ActivityLifecycleCallbacks, so the
 * whole app can be closed at once.
 */
object ActivityHelper {
    private val activities = mutableListOf<Activity>()

    fun registerCallbacks(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                activities.add(activity)
            }

            override fun onActivityDestroyed(activity: Activity) {
                activities.remove(activity)
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

    /**
     * Finishes every activity still open, newest first.
     */
    fun exitApp() {
        activities.toList().asReversed().forEach {
            if (!it.isFinishing) {
                it.finish()
            }
        }
    }
}
