/*
 * [m3u]: the playlist login behind the bundled server list, the playlist import on to the
 * dashboard, the list's refusal, the URL checks and a failed download.
 */
package com.zenvizo.xtreamproiptv.activities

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
import org.robolectric.shadows.ShadowToast
import standin.PanelServer
import testing.idleUntil
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class M3uImportTest {
    private val panel = PanelServer("""{"categories":[{"category_id":"1","category_name":"News","type":"live"},
        {"category_id":"2","category_name":"Action","type":"movie"}],
        "streams":[{"stream_id":31,"name":"News 24","category_id":"1","type":"live","epg_channel_id":"news.tv"},
        {"stream_id":32,"name":"World","category_id":"1","type":"live"},
        {"stream_id":11,"name":"Film A","category_id":"2","type":"movie","container_extension":"mkv"}]}""", "U", "P")
    private lateinit var url: String

    @Before
    fun start() {
        panel.start(0)
        url = panel.url() + "/get.php?username=U&password=P&type=m3u_plus&output=ts"
    }

    @After
    fun stop() = panel.stop()

    private fun login() = Robolectric.buildActivity(M3uLoginActivity::class.java).setup().get()

    private fun userRows() = MultiUserDatabase(RuntimeEnvironment.getApplication()).use { users ->
        users.readableDatabase.rawQuery("SELECT name, username, password, url, type FROM multi_users", null).use {
            List(it.count) { _ -> it.moveToNext(); (0..4).map(it::getString) }
        }
    }

    @Test
    fun loginImportsPlaylistAndOpensDashboard() {
        val form = login()
        ActivityThemeHelper.loginWithUrl(form, url, "Home", m3u = true, xUI = false)
        assertEquals(listOf(listOf("Home", "U", "P", url, "xtream code m3u")), userRows())
        assertEquals(url, UserPreferences.prefs!!.getString("url", null))
        assertEquals("U", UserPreferences.prefs!!.getString("username", null))
        assertEquals("P", UserPreferences.prefs!!.getString("password", null))
        assertTrue(AppPreferences.prefs!!.getBoolean("userLogin", false))

        val next = shadowOf(form).nextStartedActivity
        assertEquals(ImportM3uActivity::class.java.name, next.component!!.className)
        val import = Robolectric.buildActivity(ImportM3uActivity::class.java, next).setup().get()
        var opened: android.content.Intent? = null
        idleUntil { shadowOf(import).nextStartedActivity?.also { opened = it } != null }
        assertEquals(DashboardActivity::class.java.name, opened!!.component!!.className)
        assertTrue(import.isFinishing)
        assertEquals("Now updating Movies", import.findViewById<TextView>(R.id.tvLoading).text.toString())

        val db = StreamDatabaseHelper(import)
        assertEquals(listOf("News 24", "World"), db.getStreams("live").map { it.name })
        assertEquals("news.tv", db.getStreams("live")[0].epgChannelId)
        assertEquals(listOf("Film A"), db.getStreams("movie").map { it.name })
        assertEquals(listOf("News"), db.getCategories("live").map { it.categoryName })
        assertEquals(listOf("Action"), db.getCategories("movie").map { it.categoryName })
        assertTrue(db.getStreams("movie")[0].url!!.endsWith("/movie/U/P/11.mkv"))
        db.close()
    }

    @Test
    fun addUserWithRefusedUrlShowsNotValidAndOpensNothing() {
        val form = login()
        form.findViewById<EditText>(R.id.et_name).setText("Home")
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
        assertFalse(form.validateInput("  "))
        assertEquals(form.getString(R.string.required), field.error.toString())
        assertNull(ShadowToast.getTextOfLatestToast())
        assertFalse(form.validateInput("$url &x=1"))
        assertEquals(form.getString(R.string.remove_white_space), ShadowToast.getTextOfLatestToast())
        assertTrue(form.validateInput(url))
    }

    @Test
    fun unreachablePlaylistStaysWithToast() {
        val port = ServerSocket(0).use { it.localPort }
        UserPreferences.prefs!!.edit().putString("url", "http://127.0.0.1:$port/get.php?username=U&password=P").apply()
        val import = Robolectric.buildActivity(ImportM3uActivity::class.java).setup().get()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(import.getString(R.string.import_failed), ShadowToast.getTextOfLatestToast())
        assertFalse(import.isFinishing)
        assertNull(shadowOf(import).nextStartedActivity)
    }
}
