/*
 * Theme, language and sign-in steps shared by the screens.
 */
package iptv.app.core.helpers

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import com.google.gson.JsonObject
import com.syreria.ott4k.android.R
import com.zenvizo.xtreamproiptv.activities.ImportActivity
import com.zenvizo.xtreamproiptv.activities.ImportM3uActivity
import iptv.app.core.data.UserPreferences
import iptv.app.core.database.AppPreferences
import iptv.app.core.database.MultiUserDatabase
import iptv.app.core.util.ApiService
import iptv.app.core.util.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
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
     * profile's credentials. The server root is stored as url and the link itself as m3u_url; the
     * account's exp_date is asked of the panel and stored as expdate, left blank when it has none.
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
        val server = if (uri.host == null) url
            else "${uri.scheme}://${uri.host}" + if (uri.port == -1) "" else ":${uri.port}"
        UserPreferences.prefs?.edit()?.putString("url", server)?.putString("m3u_url", url)
            ?.putString("username", username)?.putString("password", password)?.putString("expdate", "")?.apply()
        if (username.isNotEmpty() && password.isNotEmpty()) {
            RetrofitClient.instance.retrofit(server).create(ApiService::class.java).getAccountInfo(username, password)
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        val expiry = response.body()?.getAsJsonObject("user_info")?.get("exp_date")
                        if (expiry != null && !expiry.isJsonNull) {
                            UserPreferences.prefs?.edit()?.putString("expdate", expiry.asString)?.apply()
                        }
                    }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {}
                })
        }
        AppPreferences.editor?.putBoolean("userLogin", true)?.apply()
        val next = if (m3u) ImportM3uActivity::class.java else ImportActivity::class.java
        activity.startActivity(Intent(activity, next))
    }
}
