/*
 * Judges the stored sign-in state before a screen acts on it.
 */
package iptv.app.core.utils

import iptv.app.core.data.UserPreferences
import iptv.app.core.database.AppPreferences

object InputValidator {
    /** The preferences are open and a user is signed in. */
    @JvmStatic
    fun isValid(): Boolean = AppPreferences.prefs?.getBoolean("userLogin", false) == true

    /** Signed in, with the url, username and password stored. */
    @JvmStatic
    fun isAccountValid(): Boolean = isValid() &&
            listOf("url", "username", "password").all { !UserPreferences.prefs?.getString(it, "").isNullOrEmpty() }
}
