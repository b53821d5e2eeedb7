/*
 * Theme, language and sign-in steps shared by the screens.
 */
package iptv.app.core.helpers

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import com.syreria.ott4k.android.R
import com.zenvizo.xtreamproiptv.activities.ImportActivity
import com.zenvizo.xtreamproiptv.activities.ImportM3uActivity
import iptv.app.core.data.UserPreferences
import iptv.app.core.database.AppPreferences
import iptv.app.core.database.MultiUserDatabase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ActivityThemeHelper {
    @JvmStatic
    fun applyTheme(activity: Activity) {
        activity.setTheme(R.style.AppTheme)
    }

    /** Applies the stored language ("en" when none is stored) to the activity's resources. */
    @JvmStatic
    fun applyLocale(activity: Activity) {
        val locale = Locale(AppPreferences.prefs?.getString("language", "en") ?: "en")
        Locale.setDefault(locale)
        val configuration = activity.resources.configuration
        configuration.setLocale(locale)
        @Suppress("DEPRECATION")
        activity.resources.updateConfiguration(configuration, activity.resources.displayMetrics)
    }

    @JvmStatic
    fun todayDate(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /**
     * Saves the profile, signs it in and opens its import: the playlist import for an M3U profile,
     * else the catalogue import. The URL's username and password, when it carries them, are the
     * profile's credentials.
     */
    @JvmStatic
    fun loginWithUrl(activity: Activity, url: String, user: String, m3u: Boolean, xUI: Boolean) {
        val uri = Uri.parse(url)
        val username = if (uri.isHierarchical) uri.getQueryParameter("username") ?: "" else ""
        val password = if (uri.isHierarchical) uri.getQueryParameter("password") ?: "" else ""
        val database = MultiUserDatabase(activity)
        try {
            database.db = database.writableDatabase
            database.db?.insert("multi_users", null, ContentValues().apply {
                put("name", user)
                put("username", username)
                put("password", password)
                put("url", url)
                put("type", if (m3u) "xtream code m3u" else "xtream code api")
            })
        } finally {
            database.db?.close()
        }
        UserPreferences.prefs?.edit()?.putString("url", url)?.putString("username", username)
            ?.putString("password", password)?.apply()
        AppPreferences.editor?.putBoolean("userLogin", true)?.apply()
        val next = if (m3u) ImportM3uActivity::class.java else ImportActivity::class.java
        activity.startActivity(Intent(activity, next))
    }
}
