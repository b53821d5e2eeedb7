/*
 * Runs ImportActivity against a PanelServer serving CATALOGUE, then checks the requests sent, what
 * lands in StreamDatabaseHelper, the status flags in AppPreferences, the toast and the next
 * screen. signIn starts the panel and writes the login flag and panel credentials before each
 * test, and stopPanel shuts the panel down afterwards. runImport waits for the activity to finish,
 * then drains the main looper so queued saves are visible. Tests vary the starting flags or the
 * password to show which steps are skipped or reset. The chain ends at ImportEPGActivity, or at
 * DashboardActivity when everything is already stored.
 */
package com.zenvizo.xtreamproiptv.activities

import android.os.Looper
import android.view.View
import com.syreria.ott4k.android.R
import com.zenvizo.xtreamproiptv.models.StreamDataModel
import iptv.app.core.data.UserPreferences
import iptv.app.core.database.AppPreferences
import iptv.app.core.database.StreamDatabaseHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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

@RunWith(RobolectricTestRunner::class)
class ImportActivityTest {
    /**
     * The panel accepts only "user" and "pass"; the tests that change the stored password rely on
     * it refusing every request.
     */
    private val panel = PanelServer(CATALOGUE, "user", "pass")

    @Before
    fun signIn() {
        // url() is read after start, so the address written below comes from the running panel.
        panel.start(0)
        // The import reads the panel address and credentials from UserPreferences, so they must be
        // written before the activity is built.
        AppPreferences.editor!!.putBoolean("userLogin", true).apply()
        UserPreferences.prefs!!.edit().putString("url", panel.url()).putString("username", "user")
            .putString("password", "pass").apply()
    }

    @After
    fun stopPanel() = panel.stop()

    /** Starts the screen as the login does, waits until it has moved on, and returns it. */
    private fun runImport(): ImportActivity {
        val activity = Robolectric.buildActivity(ImportActivity::class.java).setup().get()
        // The chain ends with finish(), so waiting for isFinishing covers every request it sends.
        idleUntil { activity.isFinishing }
        shadowOf(Looper.getMainLooper()).idle() // saves still queued on the main thread
        return activity
    }

    /**
     * If nothing was started, the forced non-null component fails the test here.
     */
    private fun next(activity: ImportActivity) = shadowOf(activity).nextStartedActivity.component!!.className
    /**
     * substringAfter keeps the action and any later parameters, so
     * "…action=get_vod_info&vod_id=11" becomes "get_vod_info&vod_id=11"; a request without
     * "action=" is kept whole.
     */
    private fun actions() = panel.requests().map { it.substringAfter("action=") }
    /**
     * Every preference key ending in "Status" is collected, mixing the Boolean movie flags with
     * the "1"/"0" string flags of the other steps.
     */
    private fun flags() = AppPreferences.prefs!!.all.filterKeys { it.endsWith("Status") }
    private fun names(type: String) =
        StreamDatabaseHelper(RuntimeEnvironment.getApplication()).use { db -> db.getStreams(type).map { it.name } }

    @Test
    fun importsWholeCatalogueThenOpensEpgImport() {
        val activity = runImport()
        // The order shows the sequence: movies, series and live, each with categories before
        // streams, then one get_vod_info per movie id, 11 and 12.
        assertEquals(listOf("get_vod_categories", "get_vod_streams", "get_series_categories", "get_series",
            "get_live_categories", "get_live_streams", "get_vod_info&vod_id=11", "get_vod_info&vod_id=12"), actions())
        val db = StreamDatabaseHelper(activity)
        assertEquals(listOf("Action", "Drama"), db.getCategories("movie").map { it.categoryName })
        assertEquals(listOf("Comedy", "Crime"), db.getCategories("series").map { it.categoryName })
        assertEquals(listOf("Sport", "News"), db.getCategories("live").map { it.categoryName })
        assertEquals(listOf("Film A", "Film B"), names("movie"))
        assertEquals(listOf("Show A", "Show B"), names("series"))
        assertEquals(listOf("Sport 1", "News 1"), names("live"))
        // Each backdrop row shows the first backdrop path, or the cover when there is none. Film A
        // has a backdrop path, Film B has neither and prints null, and both shows fall back to
        // their cover URLs.
        assertEquals(setOf("Film A: Plot A, Ann, http://127.0.0.1/a.jpg", "Film B: Plot B, Bob, null",
            "Show A: null, null, http://127.0.0.1/s1.jpg", "Show B: null, null, http://127.0.0.1/s2.jpg"),
            db.getStreams("backdrop").map { "${it.name}: ${it.plot}, ${it.cast}, ${it.backdropPath?.first() ?: it.cover}" }.toSet())
        // The movie flags are stored as Booleans and the rest as "1" strings, so the expected map
        // mixes both types.
        assertEquals(mapOf("movieCategoryApiStatus" to true, "movieDataApiStatus" to true, "SeriesCatStatus" to "1",
            "SeriesDataStatus" to "1", "liveCatStatus" to "1", "liveDataStatus" to "1", "backdropDataStatus" to "1"), flags())
        assertEquals(activity.getString(R.string.movie_series_update_message), ShadowToast.getTextOfLatestToast())
        assertEquals(ImportEPGActivity::class.java.name, next(activity))
    }

    @Test
    fun failedRequestsResetTheirFlagsAndTheChainStillEnds() {
        UserPreferences.prefs!!.edit().putString("password", "wrong").apply()
        val activity = runImport()
        // Every step is tried once, refused, written back as not done; no movie, so no details.
        assertEquals(listOf("get_vod_categories", "get_vod_streams", "get_series_categories", "get_series",
            "get_live_categories", "get_live_streams"), actions())
        // backdropDataStatus is removed before comparing, so its value after a refused run is not
        // checked.
        assertEquals(mapOf("movieCategoryApiStatus" to false, "movieDataApiStatus" to false, "SeriesCatStatus" to "0",
            "SeriesDataStatus" to "0", "liveCatStatus" to "0", "liveDataStatus" to "0"), flags() - "backdropDataStatus")
        assertEquals(emptyList<String>(), names("movie") + names("backdrop"))
        assertEquals(ImportEPGActivity::class.java.name, next(activity))
    }

    @Test
    fun hiddenLiveTvSkipsBothLiveSteps() {
        // hideLiveTv drops both live requests and hides the live row, while backdrops are still
        // built from both movies and both shows, four rows.
        AppPreferences.editor!!.putBoolean("hideLiveTv", true).apply()
        val activity = runImport()
        assertEquals(listOf("get_vod_categories", "get_vod_streams", "get_series_categories", "get_series",
            "get_vod_info&vod_id=11", "get_vod_info&vod_id=12"), actions())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_live).visibility)
        assertEquals(emptyList<String>(), names("live"))
        assertEquals(4, names("backdrop").size)
        assertEquals(activity.getString(R.string.only_movie_series_update_messages), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun everythingStoredFinishesAtOnceWithoutRequestOrToast() {
        // Every category, data and EPG flag is already set, so the import has nothing to fetch.
        AppPreferences.editor!!.putBoolean("movieCategoryApiStatus", true).putBoolean("movieDataApiStatus", true)
            .putString("SeriesCatStatus", "1").putString("SeriesDataStatus", "1").putString("liveCatStatus", "1")
            .putString("liveDataStatus", "1").putBoolean("epg_api_status", true).apply()
        val activity = Robolectric.buildActivity(ImportActivity::class.java).setup().get()
        // No waiting is needed: the activity has already finished by the time setup returns.
        assertEquals(true, activity.isFinishing)
        assertEquals(emptyList<String>(), panel.requests())
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals(DashboardActivity::class.java.name, next(activity))
    }

    @Test
    fun movieRefreshBuildsBackdropsFromTheNewMovies() {
        // Only movieDataApiStatus is unset, so only get_vod_streams runs, followed by the
        // per-movie detail requests. "Old Film" is gone afterwards, so the refresh replaces the
        // stored movies rather than adding to them.
        AppPreferences.editor!!.putBoolean("movieCategoryApiStatus", true).putString("SeriesCatStatus", "1")
            .putString("SeriesDataStatus", "1").putString("liveCatStatus", "1").putString("liveDataStatus", "1").apply()
        StreamDatabaseHelper(RuntimeEnvironment.getApplication())
            .insertStreams(listOf(StreamDataModel().apply { name = "Old Film"; streamId = "99" }), "movie", false)
        runImport()
        assertEquals(listOf("get_vod_streams", "get_vod_info&vod_id=11", "get_vod_info&vod_id=12"), actions())
        assertEquals(listOf("Film A", "Film B"), names("movie"))
    }

    companion object {
        /**
         * Movies carry stream_id and container_extension, series carry series_id and a cover, and
         * live rows carry epg_channel_id, with two categories per type. Only Film A has
         * backdrop_path; Film B has a plot and cast but no image, which the backdrop assertion
         * depends on.
         */
        const val CATALOGUE = """{"categories": [
            {"category_id":"1","category_name":"Action","type":"movie"},
            {"category_id":"2","category_name":"Drama","type":"movie"},
            {"category_id":"3","category_name":"Comedy","type":"series"},
            {"category_id":"4","category_name":"Crime","type":"series"},
            {"category_id":"5","category_name":"Sport","type":"live"},
            {"category_id":"6","category_name":"News","type":"live"}],
          "streams": [
            {"stream_id":11,"name":"Film A","category_id":"1","type":"movie","container_extension":"mp4",
             "info":{"backdrop_path":["http://127.0.0.1/a.jpg"],"plot":"Plot A","cast":"Ann"}},
            {"stream_id":12,"name":"Film B","category_id":"2","type":"movie","container_extension":"mkv",
             "info":{"plot":"Plot B","cast":"Bob"}},
            {"series_id":21,"name":"Show A","category_id":"3","type":"series","cover":"http://127.0.0.1/s1.jpg"},
            {"series_id":22,"name":"Show B","category_id":"4","type":"series","cover":"http://127.0.0.1/s2.jpg"},
            {"stream_id":31,"name":"Sport 1","category_id":"5","type":"live","epg_channel_id":"sport1.tv"},
            {"stream_id":32,"name":"News 1","category_id":"6","type":"live","epg_channel_id":"news1.tv"}]}"""
    }
}
