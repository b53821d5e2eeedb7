/*
 * The signed-in profile's file, xtreamplayerPreference: url (the server root), m3u_url (the
 * playlist link), username, password and expdate.
 */
package iptv.app.core.data

import android.content.Context
import android.content.SharedPreferences

object UserPreferences {
    @JvmStatic var prefs: SharedPreferences? = null

    @JvmStatic
    fun init(context: Context) {
        prefs = context.getSharedPreferences("xtreamplayerPreference", Context.MODE_PRIVATE)
    }
}
