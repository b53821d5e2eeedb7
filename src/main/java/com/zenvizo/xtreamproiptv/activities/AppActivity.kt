/*
 * The application: opens both preference files, remembers the activity in front for current()
 * and gives itself for context(), and keeps the subscription expiry reminder in step.
 */
package com.zenvizo.xtreamproiptv.activities

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.syreria.ultra.sports.ExpiryReminder
import iptv.app.core.data.UserPreferences
import iptv.app.core.database.AppPreferences
import java.lang.ref.WeakReference

class AppActivity : Application(), Application.ActivityLifecycleCallbacks {

    companion object {
        private var application: AppActivity? = null
        private var activity: WeakReference<Activity>? = null

        /** The activity being created or in front, else the application. */
        @JvmStatic
        fun current(): Context = activity?.get() ?: context()

        @JvmStatic
        fun context(): Context = application!!
    }

    override fun onCreate() {
        super.onCreate()
        application = this
        AppPreferences.init(this)
        UserPreferences.init(this)
        registerActivityLifecycleCallbacks(this)
        ExpiryReminder.install(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        AppActivity.activity = WeakReference(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        AppActivity.activity = WeakReference(activity)
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
