/*
 * The playlist login behind the bundled server list, the playlist import on to the
 * dashboard with the account's expiry and the sports guide, the list's refusal, the URL checks and
 * a failed download.
 */
package com.zenvizo.xtreamproiptv.activities

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.syreria.ott4k.android.R
import iptv.app.core.data.UserPreferences
import iptv.app.core.database.AppPreferences
import iptv.app.core.database.MultiUserDatabase
import iptv.app.core.database.StreamDatabaseHelper
import iptv.app.core.helpers.ActivityThemeHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.PanelServer
import testing.idleUntil
import java.net.ServerSocket
import java.text.DateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class M3uImportTest {
    /**
     * Seconds since the epoch; the expiry and the programme times are built from it.
     */
    private val now = System.currentTimeMillis() / 1000
    /**
     * Three days ahead: 3 × 86,400 = 259,200 seconds added to now.
     */
    private val expiry = now + 3 * 86_400
    /**
     * Only stream 31 has an epg_channel_id. Its one programme runs from one to two hours after now
     * and has the category Football, which the sports list is expected to show.
     */
    private val panel = PanelServer("""{"categories":[{"category_id":"1","category_name":"News","type":"live"},
        {"category_id":"2","category_name":"Action","type":"movie"}],
        "streams":[{"stream_id":31,"name":"News 24","category_id":"1","type":"live","epg_channel_id":"news.tv"},
        {"stream_id":32,"name":"World","category_id":"1","type":"live"},
        {"stream_id":11,"name":"Film A","category_id":"2","type":"movie","container_extension":"mkv"}],
        "programmes":[{"channel":"news.tv","title":"Football: Cup final","start":${now + 3600},"stop":${now + 7200},
        "category":"Football"}], "exp_date":"$expiry"}""", "U", "P")
    private lateinit var url: String

    @Before
    fun start() {
        panel.start(0)
        // The playlist link carries U and P. After login the panel base goes to url and the full
        // link to m3u_url, as the assertions below show.
        url = panel.url() + "/get.php?username=U&password=P&type=m3u_plus&output=ts"
    }

    @After
    fun stop() = panel.stop()

    private fun login() = Robolectric.buildActivity(M3uLoginActivity::class.java).setup().get()

    /**
     * Collects the text of every TextView below view, depth-first in child order; other views add
     * nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Signs in with the playlist link and runs the import it opens; returns the dashboard's intent. */
    private fun signIn(link: String): Intent {
        val form = login()
        // With m3u = true the login is expected to open ImportM3uActivity next.
        ActivityThemeHelper.loginWithUrl(form, link, "Home", m3u = true, xUI = false)
        val next = shadowOf(form).nextStartedActivity
        assertEquals(ImportM3uActivity::class.java.name, next.component!!.className)
        shadowOf(form).clearNextStartedActivities() // an earlier screen's intents (e.g. a permission request) stay listed
        // The login's intent is passed on, so the import receives the same extras.
        val import = Robolectric.buildActivity(ImportM3uActivity::class.java, next).setup().get()
        var opened: Intent? = null
        // The also block stores the first started intent before the null check ends the wait.
        idleUntil { shadowOf(import).nextStartedActivity?.also { opened = it } != null }
        assertEquals(DashboardActivity::class.java.name, opened!!.component!!.className)
        assertTrue(import.isFinishing)
        // The status text still reads the movie step after the import has ended.
        assertEquals("Now updating Movies", import.findViewById<TextView>(R.id.tvLoading).text.toString())
        return opened
    }

    private fun dashboard(intent: Intent) = Robolectric.buildActivity(DashboardActivity::class.java, intent).setup().get()

    private fun userRows() = MultiUserDatabase(RuntimeEnvironment.getApplication()).use { users ->
        users.readableDatabase.rawQuery("SELECT name, username, password, url, type FROM multi_users", null).use {
            // List(count) calls moveToNext once per element, so rows come in cursor order, five
            // string columns each.
            List(it.count) { _ -> it.moveToNext(); (0..4).map(it::getString) }
        }
    }

    @Test
    fun loginImportsPlaylistAndOpensDashboard() {
        val app = RuntimeEnvironment.getApplication()
        // Seeds the sports settings before login: a check time of now in milliseconds and a policy
        // with all set to true.
        app.getSharedPreferences("syreria_ultra_sports_settings", Context.MODE_PRIVATE).edit().putLong("checked", now * 1000)
            .putString("policy", """{"version":1,"enabled":true,"all":true,"sports":[]}""").apply()
        val opened = signIn(url)
        // The test waits for a non-empty expdate before building the dashboard, since the expiry
        // may be stored after the dashboard intent is sent.
        idleUntil { UserPreferences.prefs!!.getString("expdate", "") != "" }
        val dashboard = dashboard(opened)
        // One account row is saved under "Home" with the type "xtream code m3u" and the full link
        // as its url.
        assertEquals(listOf(listOf("Home", "U", "P", url, "xtream code m3u")), userRows())
        assertEquals(panel.url(), UserPreferences.prefs!!.getString("url", null))
        assertEquals(url, UserPreferences.prefs!!.getString("m3u_url", null))
        assertEquals("U", UserPreferences.prefs!!.getString("username", null))
        assertEquals("P", UserPreferences.prefs!!.getString("password", null))
        assertEquals(expiry.toString(), UserPreferences.prefs!!.getString("expdate", null))
        assertTrue(AppPreferences.prefs!!.getBoolean("userLogin", false))

        val header = dashboard.findViewById<View>(android.R.id.content).findViewWithTag<ViewGroup>("syreria_home_extras")
        // The header shows the expiry in the default locale's medium date format, converted from
        // seconds: expiry × 1000.
        assertTrue(texts(header).contains(DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(expiry * 1000))))
        shadowOf(Looper.getMainLooper()).idle()
        // After idling, exactly one notification is posted and the dashboard asks for the
        // notification permission.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(dashboard).lastRequestedPermission.requestedPermissions.toList())
        header.touchables.first { it is Button && it.text.toString() == "Sports" }.performClick()
        val list = ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag<View>("syreria_sports_list")
        // The list first shows only "Loading…"; the test waits until it shows something else.
        idleUntil { texts(list) != listOf("Loading…") }
        assertTrue(texts(list).toString(), texts(list).contains("Football: Cup final"))

        val db = StreamDatabaseHelper(dashboard)
        assertEquals(listOf("News 24", "World"), db.getStreams("live").map { it.name })
        assertEquals("news.tv", db.getStreams("live")[0].epgChannelId)
        assertEquals(listOf("Film A"), db.getStreams("movie").map { it.name })
        assertEquals(listOf("News"), db.getCategories("live").map { it.categoryName })
        assertEquals(listOf("Action"), db.getCategories("movie").map { it.categoryName })
        // Movie URLs take the form /movie/user/pass/id.extension: id 11 with "mkv" gives
        // /movie/U/P/11.mkv.
        assertTrue(db.getStreams("movie")[0].url!!.endsWith("/movie/U/P/11.mkv"))
        db.close()

        // This panel sends no exp_date, so the dashboard shows "Unlimited" and expdate is stored
        // as an empty string.
        val unlimited = PanelServer("""{"streams":[{"stream_id":1,"name":"Film B","type":"movie"}]}""", "V", "W")
        unlimited.start(0)
        try {
            assertTrue(texts(dashboard(signIn(unlimited.url() + "/get.php?username=V&password=W")).window.decorView).contains("Unlimited"))
            assertEquals("", UserPreferences.prefs!!.getString("expdate", null))
        } finally {
            unlimited.stop()
        }
    }

    @Test
    fun addUserWithRefusedUrlShowsNotValidAndOpensNothing() {
        val form = login()
        form.findViewById<EditText>(R.id.et_name).setText("Home")
        // et_p3 holds the link; the add-user button refuses it with url_not_valid and writes no
        // account row and no login flag.
        form.findViewById<EditText>(R.id.et_p3).setText(url)
        form.findViewById<android.view.View>(R.id.btn_negative).performClick()
        assertEquals(form.getString(R.string.url_not_valid), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(form).nextStartedActivity)
        assertEquals(emptyList<Any>(), userRows())
        assertFalse(AppPreferences.prefs!!.getBoolean("userLogin", false))
    }

    @Test
    fun validateInputRejectsEmptyAndSpacedUrls() {
        val form = login()
        val field = form.findViewById<EditText>(R.id.et_p3)
        // Blank input sets the field's required error without a toast; a URL containing a space
        // shows the remove_white_space toast instead.
        assertFalse(form.validateInput("  "))
        assertEquals(form.getString(R.string.required), field.error.toString())
        assertNull(ShadowToast.getTextOfLatestToast())
        assertFalse(form.validateInput("$url &x=1"))
        assertEquals(form.getString(R.string.remove_white_space), ShadowToast.getTextOfLatestToast())
        assertTrue(form.validateInput(url))
    }

    @Test
    fun unreachablePlaylistStaysWithToast() {
        // The socket is closed right after giving up its port, so nothing listens there and the
        // download cannot connect.
        val port = ServerSocket(0).use { it.localPort }
        UserPreferences.prefs!!.edit().putString("m3u_url", "http://127.0.0.1:$port/get.php?username=U&password=P").apply()
        val import = Robolectric.buildActivity(ImportM3uActivity::class.java).setup().get()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(import.getString(R.string.import_failed), ShadowToast.getTextOfLatestToast())
        // On failure the screen stays open and starts nothing; only the toast reports the failure.
        assertFalse(import.isFinishing)
        assertNull(shadowOf(import).nextStartedActivity)
    }
}
