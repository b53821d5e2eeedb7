/*
 * Checks the header placed at the top of the dashboard's content: it shows the expiry date or
 * Unlimited and a Sports button, and hides the time and date views. A second attach must not
 * duplicate it, and after sign-out it switches to Unavailable.
 */
package com.zenvizo.xtreamproiptv.activities

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.syreria.ott4k.android.R
import com.syreria.ultra.sports.HomeExtras
import iptv.app.core.data.UserPreferences
import iptv.app.core.database.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.DateFormat
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {
    private fun signIn(expdate: String) {
        AppPreferences.editor!!.putBoolean("userLogin", true).apply()
        UserPreferences.prefs!!.edit().putString("url", "http://localhost:1").putString("username", "u")
            .putString("expdate", expdate).apply()
    }

    private fun header(activity: DashboardActivity): ViewGroup {
        // The header is expected as the first child of the LinearLayout inside outer_nested_view.
        val content = activity.findViewById<ViewGroup>(R.id.outer_nested_view).getChildAt(0) as LinearLayout
        return content.getChildAt(0) as ViewGroup
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun dashboardShowsHeaderWithExpiryOnce() {
        // Three days ahead, truncated to whole seconds so it matches the value that is stored.
        val expiry = (System.currentTimeMillis() / 1000 + 3 * 86_400) * 1000
        signIn((expiry / 1000).toString())
        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        val header = header(activity)
        assertEquals("syreria_home_extras", header.tag)
        // expdate is stored in seconds and shown as a medium date in the default locale.
        assertTrue(texts(header).contains(DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(expiry))))
        assertTrue(texts(header).contains("Sports"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_time).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_date).visibility)
        val content = header.parent as ViewGroup
        val children = content.childCount
        HomeExtras.attach(activity.findViewById(android.R.id.content))
        // A second HomeExtras.attach on the same content leaves the child count unchanged.
        assertEquals(children, content.childCount)
    }

    @Test
    fun unlimitedThenUnavailableAfterSignOut() {
        signIn("")
        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        // An empty expdate reads Unlimited.
        assertTrue(texts(header(activity)).contains("Unlimited"))
        AppPreferences.editor!!.putBoolean("userLogin", false).apply()
        // Only main-looper time passes here, so the header must pick up the sign-out by itself
        // within 31 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertTrue(texts(header(activity)).contains("Unavailable"))
    }
}
