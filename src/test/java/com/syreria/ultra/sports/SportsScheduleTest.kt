/*
 * Tests the sports schedule against a local PanelServer: serve publishes one sports channel and
 * its guide, signs in and stores a sports policy, and schedule opens the dashboard, clicks Sports
 * and reads the dialog's list. Two tests check what the policy lets through or shows; the others
 * call ProviderGuide.load and Guide.read directly for the short-EPG fallback, its cache, and XMLTV
 * filtering and ordering.
 */
package com.syreria.ultra.sports

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.zenvizo.xtreamproiptv.activities.DashboardActivity
import iptv.app.core.data.UserPreferences
import iptv.app.core.database.AppPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import standin.PanelServer
import testing.idleUntil
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SportsScheduleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val hour = 3600L
    /**
     * In seconds; the programme start and stop times in the panel JSON are built from it.
     */
    private val now = System.currentTimeMillis() / 1000
    private var panel: PanelServer? = null

    @After
    fun stop() { panel?.stop() }

    /** A panel with one sports channel whose guide lists a football match, a tennis match, and news. */
    private fun serve(xmltv: Boolean, policy: String) {
        // Football runs from one to three hours ahead, tennis from now to an hour ahead, and the
        // news, which has no category, started an hour ago.
        panel = PanelServer("""{"categories":[{"category_id":"5","category_name":"Sport","type":"live"}],
            "streams":[{"stream_id":31,"name":"Sport 1","category_id":"5","type":"live","epg_channel_id":"s1"}],
            "programmes":[
             {"channel":"s1","title":"Football: Cup final","start":${now + hour},"stop":${now + 3 * hour},"category":"Football"},
             {"channel":"s1","title":"Tennis: Open round","start":$now,"stop":${now + hour},"category":"Tennis"},
             {"channel":"s1","title":"Evening news","start":${now - hour},"stop":${now + hour}}],
            "xmltv":$xmltv}""", "u", "p")
        panel!!.start(0)
        AppPreferences.editor!!.putBoolean("userLogin", true).apply()
        UserPreferences.prefs!!.edit().putString("url", panel!!.url()).putString("username", "u")
            .putString("password", "p").putString("expdate", "").apply()
        // The policy JSON goes straight into the settings preferences, with checked set to the
        // current time.
        app.getSharedPreferences("syreria_ultra_sports_settings", Context.MODE_PRIVATE).edit()
            .putString("policy", policy).putLong("checked", System.currentTimeMillis()).apply()
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Clicks the dashboard's Sports button and returns the schedule list's texts once loaded. */
    private fun schedule(): List<String> {
        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        val content = activity.findViewById<View>(android.R.id.content)
        // The Sports button is found among the touchable views of the header tagged
        // syreria_home_extras.
        content.findViewWithTag<ViewGroup>("syreria_home_extras").touchables
            .first { it is Button && it.text.toString() == "Sports" }.performClick()
        // The schedule opens in a dialog, so the list is looked up in the latest dialog's window
        // rather than in the activity.
        val list = ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag<View>("syreria_sports_list")
        // The list shows only Loading… until the guide arrives; waiting on its texts avoids
        // reading that placeholder.
        idleUntil { texts(list) != listOf("Loading…") }
        return texts(list)
    }

    @Test
    fun sportsButtonShowsOnlyTheAllowedSport() {
        serve(true, """{"version":1,"enabled":true,"all":false,"sports":["football"]}""")
        val shown = schedule()
        // The channel name is listed along with the match; on failure, the message carries all the
        // texts.
        assertTrue(shown.toString(), shown.contains("Football: Cup final") && shown.contains("Sport 1"))
        assertTrue(shown.none { it == "Tennis: Open round" || it == "Evening news" })
    }

    @Test
    fun disabledPolicyShowsItsMessage() {
        serve(true, """{"version":1,"enabled":false,"all":true,"sports":[]}""")
        assertEquals(listOf("The sports schedule is turned off."), schedule())
    }

    @Test
    fun withoutXmltvShortEpgGivesTheEventsAndTheCacheAnswersAgain() {
        serve(false, "")
        // With xmltv false, the guide comes from get_short_epg for each stream, as the request log
        // then shows; events arrive ordered by start, tennis before football, and the
        // uncategorised news is absent.
        val events = ProviderGuide.load(app, Locale.ENGLISH, false)
        assertEquals(listOf("Tennis: Open round", "Football: Cup final"), events.map { it.title })
        assertEquals(Sport.FOOTBALL, events[1].sport)
        val requests = panel!!.requests().size
        assertTrue(panel!!.requests().any { it.contains("action=get_short_epg&stream_id=31") })
        // The second load returns the same list object and sends no request, so it is answered
        // from a cache.
        assertSame(events, ProviderGuide.load(app, Locale.ENGLISH, false))
        assertEquals(requests, panel!!.requests().size)
    }

    @Test
    fun guideDropsEndedProgrammesAndOrdersTheRest() {
        val xml = """<tv><channel id="c"><display-name>Arena</display-name></channel>
            <programme start="20300101120000 +0000" stop="20300101140000 +0000" channel="c"><title>Late</title><category>Basketball</category></programme>
            <programme start="20000101100000 +0000" stop="20000101120000 +0000" channel="c"><title>Old</title><category>Football</category></programme>
            <programme start="20300101100000" stop="20300101120000" channel="c"><title>Boxing night</title></programme></tv>"""
        // Parsed at the test's current time: the programme that ended long ago is dropped and the
        // rest are ordered by start, Boxing night before Late.
        val events = Guide.read(xml.byteInputStream(), Locale.ENGLISH, now * 1000, emptyMap())
        assertEquals(listOf("Boxing night", "Late"), events.map { it.title })
        // Boxing night has no category element yet is classed COMBAT; the channel name comes from
        // display-name.
        assertEquals(listOf(Sport.COMBAT, Sport.BASKETBALL), events.map { it.sport })
        assertEquals("Arena", events[0].channel)
    }
}
