/*
 * The app's state file, xtreamplayerPreference_helper: the sign-in flag, the import done flags,
 * hideLiveTv, the EPG flags, the language and the import date. The status getters read the import
 * flags with "0" (or false) as default.
 */
package iptv.app.core.database

import android.content.Context
import android.content.SharedPreferences

object AppPreferences {
    @JvmStatic var prefs: SharedPreferences? = null
    @JvmStatic var editor: SharedPreferences.Editor? = null

    @JvmStatic
    fun init(context: Context) {
        prefs = context.getSharedPreferences("xtreamplayerPreference_helper", Context.MODE_PRIVATE)
        editor = prefs?.edit()
    }

    private fun status(key: String): String = prefs?.getString(key, "0") ?: "0"

    fun seriesCatStatus() = status("SeriesCatStatus")
    fun seriesDataStatus() = status("SeriesDataStatus")
    fun liveCatStatus() = status("liveCatStatus")
    fun liveDataStatus() = status("liveDataStatus")
    fun backdropDataStatus() = status("backdropDataStatus")
    fun isLiveHidden(): Boolean = prefs?.getBoolean("hideLiveTv", false) ?: false
}
