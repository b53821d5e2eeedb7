/*
 * Runs ImportEPGActivity against a panel whose guide has three programmes on two channels, then
 * reads the status text, the next screen, the table_epg rows and the epg_api_status flag. signIn
 * and stopPanel bracket each test. runEpgImport waits for the activity to finish and returns the
 * status shown with the started class name. A successful import, a recreated screen and refused
 * credentials all end at DashboardActivity.
 */
package com.zenvizo.xtreamproiptv.activities

import android.widget.TextView
import com.syreria.ott4k.android.R
import iptv.app.core.data.UserPreferences
import iptv.app.core.database.AppPreferences
import iptv.app.core.database.StreamDatabaseHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.PanelServer
import testing.idleUntil

@RunWith(RobolectricTestRunner::class)
class ImportEPGActivityTest {
    /**
     * Highlights has no description, so its stored row ends with an empty field.
     */
    private val panel = PanelServer("""{"streams": [
          {"stream_id":31,"name":"Sport 1","category_id":"5","type":"live","epg_channel_id":"sport1.tv"},
          {"stream_id":32,"name":"News 1","category_id":"6","type":"live","epg_channel_id":"news1.tv"}],
        "programmes": [
          {"channel":"sport1.tv","title":"Match","start":1766052000,"stop":1766059200,"description":"Cup final"},
          {"channel":"sport1.tv","title":"Highlights","start":1766059200,"stop":1766062800},
          {"channel":"news1.tv","title":"Evening News","start":1766052000,"stop":1766055600,"description":"Headlines"}]}""",
        "user", "pass")

    @Before
    fun signIn() {
        panel.start(0)
        AppPreferences.editor!!.putBoolean("userLogin", true).apply()
        UserPreferences.prefs!!.edit().putString("url", panel.url()).putString("username", "user")
            .putString("password", "pass").apply()
    }

    @After
    fun stopPanel() = panel.stop()

    /** Runs the screen as ImportActivity opens it; returns the status shown and the next screen. */
    private fun runEpgImport(): Pair<String, String> {
        val activity = Robolectric.buildActivity(ImportEPGActivity::class.java).setup().get()
        idleUntil { activity.isFinishing }
        return activity.findViewById<TextView>(R.id.tvEPGStatus).text.toString() to
            shadowOf(activity).nextStartedActivity.component!!.className
    }

    private fun storedGuide(): List<String> {
        val rows = ArrayList<String>()
        // Sorting by start, then channel_id, puts news1.tv before sport1.tv for the two programmes
        // that share a start time.
        StreamDatabaseHelper(AppActivity.context()).use { db ->
            db.readableDatabase.rawQuery("SELECT channel_id, start, stop, title, description FROM table_epg " +
                "ORDER BY start, channel_id", null).use {
                // Null columns become empty strings, so every row has five pipe-separated fields.
                while (it.moveToNext()) rows.add((0..4).joinToString("|") { i -> it.getString(i) ?: "" })
            }
        }
        return rows
    }

    @Test
    fun storesGuideSetsFlagAndOpensDashboard() {
        assertEquals("Completed" to DashboardActivity::class.java.name, runEpgImport())
        // Start and stop are stored multiplied by 1000: 1766052000 becomes 1766052000000.
        assertEquals(listOf("news1.tv|1766052000000|1766055600000|Evening News|Headlines",
            "sport1.tv|1766052000000|1766059200000|Match|Cup final",
            "sport1.tv|1766059200000|1766062800000|Highlights|"), storedGuide())
        assertEquals(true, AppPreferences.prefs!!.getBoolean("epg_api_status", false))
    }

    @Test
    fun recreatedScreenWatchesTheOneImportAlreadyRunning() {
        // recreate() destroys and rebuilds the activity after setup. A single xmltv.php request
        // shows the new instance follows the running import instead of starting another.
        val screen = Robolectric.buildActivity(ImportEPGActivity::class.java).setup().recreate()
        idleUntil { screen.get().isFinishing }
        assertEquals("Completed", screen.get().findViewById<TextView>(R.id.tvEPGStatus).text.toString())
        assertEquals(1, panel.requests().count { it.startsWith("/xmltv.php") })
    }

    @Test
    fun refusedCredentialsShowFailureLeaveFlagUnsetAndStillOpenDashboard() {
        UserPreferences.prefs!!.edit().putString("password", "wrong").apply()
        assertEquals("Failed" to DashboardActivity::class.java.name, runEpgImport())
        assertEquals(emptyList<String>(), storedGuide())
        // The key must be absent, not merely false, after a refused import.
        assertEquals(false, AppPreferences.prefs!!.contains("epg_api_status"))
    }
}
