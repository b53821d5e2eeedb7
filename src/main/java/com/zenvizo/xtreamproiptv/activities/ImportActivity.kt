/*
 * Downloads an IPTV account's catalogue as a chain of asynchronous requests, one after another:
 * movie categories, movie streams, series categories, series, live categories and live streams,
 * then per-movie details for a backdrop table. Each response comes back through the ApiCallback
 * methods. These record a done flag in AppPreferences, write the rows through StreamDatabaseHelper
 * and call runStep with the next step. runStep reads those flags again and skips any step already
 * marked done, so an interrupted import picks up at the first step that is still missing. onCreate
 * chooses the first unfinished step, and finishImport shows a toast and opens either the EPG
 * import or the dashboard.
 */
package com.zenvizo.xtreamproiptv.activities

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.syreria.ott4k.android.R
import com.zenvizo.xtreamproiptv.models.CategoryModel
import com.zenvizo.xtreamproiptv.models.StreamDataModel
import iptv.app.core.ui.BaseActivity
import iptv.app.core.database.AppPreferences
import iptv.app.core.database.StreamDatabaseHelper
import iptv.app.core.data.TableNames
import iptv.app.core.data.UserPreferences
import iptv.app.core.helpers.ActivityThemeHelper
import iptv.app.core.callback.ApiCallback
import iptv.app.core.util.ApiService
import iptv.app.core.utils.AppUtils
import iptv.app.core.util.CategoriesCallback
import iptv.app.core.utils.InputValidator
import iptv.app.core.util.RetrofitClient
import iptv.app.core.util.SeriesInfoCallback
import iptv.app.core.util.StreamsCallback
import iptv.app.core.utils.ToastMaker
import iptv.app.core.util.VodInfoCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Every callback built here is given this activity, so all responses and failures come back to
 * onCategoriesLoaded, onStreamsLoaded or onStepComplete on this same instance.
 */
class ImportActivity : BaseActivity(),ApiCallback {


    /**
     * Counts the requests that onCreate starts; runStep never changes it. finishImport shows the
     * general update toast only when it is non-zero, so opening the screen with everything already
     * stored moves on without a toast.
     */
    var stepCount =0
    /**
     * lateinit, assigned in onCreate before any request is enqueued, so the save handlers and
     * resetBackdropTable always find it set.
     */
    lateinit var streamDatabase: StreamDatabaseHelper

    // Import steps, handled in this order by runStep()
    val STEP_START = "0"
    /**
     * Step values are strings matched in runStep and showImportStatus; runStep has no branch for
     * STEP_START or any unknown value and calls finishImport for them.
     */
    val STEP_MOVIES = "1"
    /**
     * Reached after movie streams are saved; its first job is the series categories request.
     */
    val STEP_MOVIE_STREAMS = "2"
    /**
     * Reached after series categories; its first job is the series list request.
     */
    val STEP_SERIES = "3"
    /**
     * Callbacks route here only when hideLiveTv is not true.
     */
    val STEP_LIVE_CATEGORIES = "4"
    val STEP_LIVE_STREAMS = "5"
    /**
     * Last step: rebuilds the backdrop table when backdropDataStatus is still "0", otherwise
     * finishes.
     */
    val STEP_BACKDROP = "6"
    /**
     * True when the intent action asks to refresh a single section; showImportStatus then shows
     * the sections not being refreshed as completed instead of waiting.
     */
    var isDropRefresh = false
    /**
     * Movies whose details are fetched one by one; resetBackdropTable reloads it from the stored
     * movie table.
     */
    var recentAddedMovieList: ArrayList<StreamDataModel>? = ArrayList()
    // Index of the movie whose info is fetched next
    var counter: Int = 0
    /**
     * Base URL read from UserPreferences "url" in onCreate and used for every Retrofit build; it
     * is an empty string when the key is not set.
     */
    var serverUrl: String=""
    /**
     * Action of the launching intent; onCreate and finishImport search it for substrings to pick
     * the refresh mode and the toast.
     */
    var intentAction: String? = ""
    /**
     * Called from every branch of showImportStatus, so the banner is shown again each time the
     * status text changes.
     */
    fun loadAds() {
        loadAds(findViewById<RelativeLayout>(R.id.rl_ads))
    }



    /**
     * Steps through recentAddedMovieList one request at a time. The "get_vod_info" branches of
     * onStreamsLoaded and onStepComplete both increment counter and call back here, so the next
     * movie is requested only after the previous one has answered or failed.
     */
    fun fetchNextVodInfo() {
        // Marks the backdrop pass as started before any request, so later runStep or
        // resetBackdropTable calls do not drop the backdrop table again while this loop is
        // running.
        AppPreferences.editor?.putString("backdropDataStatus", "1")?.apply()
        // Any exception outside the inner request block ends the import through finishImport.
        try {
            val list = recentAddedMovieList
            // Requests continue until every movie has been asked for. A null or empty list goes
            // straight to buildBackdropList.
            if (!list.isNullOrEmpty() && counter < list.size) {
                val model = list[counter]
                try {
                    // A new service is built from serverUrl for every call. Username and password
                    // come from UserPreferences and fall back to empty strings when missing; every
                    // request in this class repeats this pattern.
                    val api = RetrofitClient.instance.retrofit(serverUrl).create(ApiService::class.java)
                    val u = UserPreferences.prefs?.getString("username", "") ?: ""
                    val p = UserPreferences.prefs?.getString("password", "") ?: ""
                    // streamId of the current movie selects whose details are fetched;
                    // VodInfoCallback is also handed the model itself.
                    val call = api.getVodInfo(u, p, "get_vod_info", model.streamId)
                    // If building or enqueuing throws, the catch calls
                    // onStepComplete("get_vod_info"), which counts the movie as handled so the
                    // loop moves on instead of stalling.
                    call?.enqueue(VodInfoCallback(model, this, "get_vod_info"))
                } catch (e: Exception) { onStepComplete("get_vod_info") }
            } else {
                // Reached once the loop stops: adds series artwork and then finishes the import.
                buildBackdropList()
            }
        } catch (e: Exception) { finishImport() }
    }

    /**
     * Picks and starts the work for step, skipping later steps whose flags show they are already
     * stored. Each branch checks the flags in pipeline order and ends in one request, in
     * resetBackdropTable or in finishImport. Example: runStep(STEP_SERIES) with seriesDataStatus
     * "1", live hidden and backdropDataStatus "0" skips both live checks and rebuilds the backdrop
     * table.
     */
    fun runStep(step: String) {
        when (step) {
            STEP_MOVIES -> {
                // This step alone checks the boolean movieDataApiStatus. When movies are already
                // stored it falls through the same chain as STEP_MOVIE_STREAMS. It does not update
                // the status labels.
                val moviesCached = AppPreferences.prefs?.getBoolean("movieDataApiStatus", false) ?: false
                if (!moviesCached) {
                    try {
                        val api = RetrofitClient.instance.retrofit(serverUrl).create(ApiService::class.java)
                        val u = UserPreferences.prefs?.getString("username", "") ?: ""
                        val p = UserPreferences.prefs?.getString("password", "") ?: ""
                        val call = api.getStreams(u, p, "get_vod_streams")
                        // The type string given here is also used in the catch below, and it must
                        // match a branch in onStreamsLoaded and onStepComplete for the chain to
                        // continue.
                        call?.enqueue(StreamsCallback(this, "get_vod_streams"))
                    } catch (e: Exception) { onStepComplete("get_vod_streams") }
                } else if (AppPreferences.seriesCatStatus() == "0") {
                        try {
                            val api = RetrofitClient.instance.retrofit(serverUrl).create(ApiService::class.java)
                            val u = UserPreferences.prefs?.getString("username", "") ?: ""
                            val p = UserPreferences.prefs?.getString("password", "") ?: ""
                            val call = api.getCategories(u, p, "get_series_categories")
                            call?.enqueue(CategoriesCallback(this, "get_series_categories"))
                        } catch (e: Exception) { onStepComplete("get_series_categories") }
                    } else if (AppPreferences.seriesDataStatus() == "0") {
                        try {
                            val api = RetrofitClient.instance.retrofit(serverUrl).create(ApiService::class.java)
                            val u = UserPreferences.prefs?.getString("username", "") ?: ""
                            val p = UserPreferences.prefs?.getString("password", "") ?: ""
                            val call = api.getSeries(u, p, "get_series")
                            call?.enqueue(SeriesInfoCallback(this, "get_series"))
                        } catch (e: Exception) { e.printStackTrace(); onStepComplete("get_series") }
                    } else if (!AppPreferences.isLiveHidden() && AppPreferences.liveCatStatus() == "0") {
                            try {
                                val api = RetrofitClient.instance.retrofit(serverUrl).create(ApiService::class.java)
                                val u = UserPreferences.prefs?.getString("username", "") ?: ""
                                val p = UserPreferences.prefs?.getString("password", "") ?: ""
                                val call = api.getCategories(u, p, "get_live_categories")
                                call?.enqueue(CategoriesCallback(this, "get_live_categories"))
                            } catch (e: Exception) { onStepComplete("get_live_categories") }
                        } else if (!AppPreferences.isLiveHidden() && AppPreferences.liveDataStatus() == "0") {
                                try {
                                    val api = RetrofitClient.instance.retrofit(serverUrl).create(ApiService::class.java)
                                    val u = UserPreferences.prefs?.getString("username", "") ?: ""
                                    val p = UserPreferences.prefs?.getString("password", "") ?: ""
                                    val call = api.getStreams(u, p, "get_live_streams")
                                    call?.enqueue(StreamsCallback(this, "get_live_streams"))
                                } catch (e: Exception) { onStepComplete("get_live_streams") }
                            } else if (AppPreferences.backdropDataStatus() == "0") { resetBackdropTable() }
                                   else { finishImport() }
                        }
            STEP_MOVIE_STREAMS -> {
                // Movies are shown as completed and series as updating before the series requests
                // start.
                showImportStatus(STEP_MOVIE_STREAMS)
                if (AppPreferences.seriesCatStatus() == "0") {
                    try {
                        val api = RetrofitClient.instance.retrofit(serverUrl).create(ApiService::class.java)
                        val u = UserPreferences.prefs?.getString("username", "") ?: ""
                        val p = UserPreferences.prefs?.getString("password", "") ?: ""
                        val call = api.getCategories(u, p, "get_series_categories")
                        call?.enqueue(CategoriesCallback(this, "get_series_categories"))
                    } catch (e: Exception) { onStepComplete("get_series_categories") }
                } else if (AppPreferences.seriesDataStatus() == "0") {
                      try {
                          val api = RetrofitClient.instance.retrofit(serverUrl).create(ApiService::class.java)
                          val u = UserPreferences.prefs?.getString("username", "") ?: ""
                          val p = UserPreferences.prefs?.getString("password", "") ?: ""
                          val call = api.getSeries(u, p, "get_series")
                          call?.enqueue(SeriesInfoCallback(this, "get_series"))
                      } catch (e: Exception) { e.printStackTrace(); onStepComplete("get_series") }
                  } else if (!AppPreferences.isLiveHidden() && AppPreferences.liveCatStatus() == "0") {
                        try {
                            val api = RetrofitClient.instance.retrofit(serverUrl).create(ApiService::class.java)
                            val u = UserPreferences.prefs?.getString("username", "") ?: ""
                            val p = UserPreferences.prefs?.getString("password", "") ?: ""
                            val call = api.getCategories(u, p, "get_live_categories")
                            call?.enqueue(CategoriesCallback(this, "get_live_categories"))
                        } catch (e: Exception) { onStepComplete("get_live_categories") }
                    } else if (!AppPreferences.isLiveHidden() && AppPreferences.liveDataStatus() == "0") {
                            try {
                                val api = RetrofitClient.instance.retrofit(serverUrl).create(ApiService::class.java)
                                val u = UserPreferences.prefs?.getString("username", "") ?: ""
                                val p = UserPreferences.prefs?.getString("password", "") ?: ""
                                val call = api.getStreams(u, p, "get_live_streams")
                                call?.enqueue(StreamsCallback(this, "get_live_streams"))
                            } catch (e: Exception) { onStepComplete("get_live_streams") }
                        } else if (AppPreferences.backdropDataStatus() == "0") { resetBackdropTable() }
                              else { finishImport() }
            }
            // Series categories are not checked here; series data is the first thing tested.
            STEP_SERIES -> {
                showImportStatus(STEP_SERIES)
                if (AppPreferences.seriesDataStatus() == "0") {
                    try {
                        val api = RetrofitClient.instance.retrofit(serverUrl).create(ApiService::class.java)
                        val u = UserPreferences.prefs?.getString("username", "") ?: ""
                        val p = UserPreferences.prefs?.getString("password", "") ?: ""
                        val call = api.getSeries(u, p, "get_series")
                        call?.enqueue(SeriesInfoCallback(this, "get_series"))
                    } catch (e: Exception) { e.printStackTrace(); onStepComplete("get_series") }
                } else if (!AppPreferences.isLiveHidden() && AppPreferences.liveCatStatus() == "0") {
                        try {
                            val api = RetrofitClient.instance.retrofit(serverUrl).create(ApiService::class.java)
                            val u = UserPreferences.prefs?.getString("username", "") ?: ""
                            val p = UserPreferences.prefs?.getString("password", "") ?: ""
                            val call = api.getCategories(u, p, "get_live_categories")
                            call?.enqueue(CategoriesCallback(this, "get_live_categories"))
                        } catch (e: Exception) { onStepComplete("get_live_categories") }
                    } else if (!AppPreferences.isLiveHidden() && AppPreferences.liveDataStatus() == "0") {
                            try {
                                val api = RetrofitClient.instance.retrofit(serverUrl).create(ApiService::class.java)
                                val u = UserPreferences.prefs?.getString("username", "") ?: ""
                                val p = UserPreferences.prefs?.getString("password", "") ?: ""
                                val call = api.getStreams(u, p, "get_live_streams")
                                call?.enqueue(StreamsCallback(this, "get_live_streams"))
                            } catch (e: Exception) { onStepComplete("get_live_streams") }
                        } else if (AppPreferences.backdropDataStatus() == "0") { resetBackdropTable() }
                              else { finishImport() }
            }
            // Reads liveCatStatus and liveDataStatus straight from prefs and does not look at
            // isLiveHidden; the callbacks route here only when hideLiveTv is not true.
            STEP_LIVE_CATEGORIES -> {
                showImportStatus(STEP_LIVE_CATEGORIES)
                // A missing value or missing prefs counts as "0", so the request is made.
                val liveStatus = AppPreferences.prefs?.getString("liveCatStatus", "0") ?: "0"
                if (liveStatus == "0") {
                    try {
                        val api = RetrofitClient.instance.retrofit(serverUrl).create(ApiService::class.java)
                        val u = UserPreferences.prefs?.getString("username", "") ?: ""
                        val p = UserPreferences.prefs?.getString("password", "") ?: ""
                        val call = api.getCategories(u, p, "get_live_categories")
                        call?.enqueue(CategoriesCallback(this, "get_live_categories"))
                    } catch (e: Exception) { onStepComplete("get_live_categories") }
                } else {
                    val liveData = AppPreferences.prefs?.getString("liveDataStatus", "0") ?: "0"
                    if (liveData == "0") {
                        try {
                            val api = RetrofitClient.instance.retrofit(serverUrl).create(ApiService::class.java)
                            val u = UserPreferences.prefs?.getString("username", "") ?: ""
                            val p = UserPreferences.prefs?.getString("password", "") ?: ""
                            val call = api.getStreams(u, p, "get_live_streams")
                            call?.enqueue(StreamsCallback(this, "get_live_streams"))
                        } catch (e: Exception) { onStepComplete("get_live_streams") }
                    } else {
                        val backdrop = AppPreferences.prefs?.getString("backdropDataStatus", "0") ?: "0"
                        if (backdrop == "0") { resetBackdropTable() } else { finishImport() }
                    }
                }
            }
            // From here only live streams and the backdrop pass remain.
            STEP_LIVE_STREAMS -> {
                showImportStatus(STEP_LIVE_STREAMS)
                val liveData = AppPreferences.prefs?.getString("liveDataStatus", "0") ?: "0"
                if (liveData == "0") {
                    try {
                        val api = RetrofitClient.instance.retrofit(serverUrl).create(ApiService::class.java)
                        val u = UserPreferences.prefs?.getString("username", "") ?: ""
                        val p = UserPreferences.prefs?.getString("password", "") ?: ""
                        val call = api.getStreams(u, p, "get_live_streams")
                        call?.enqueue(StreamsCallback(this, "get_live_streams"))
                    } catch (e: Exception) { onStepComplete("get_live_streams") }
                } else {
                    val backdrop = AppPreferences.prefs?.getString("backdropDataStatus", "0") ?: "0"
                    if (backdrop == "0") { resetBackdropTable() } else { finishImport() }
                }
            }
            // Reached after live streams, or straight after series or live categories when
            // hideLiveTv is true.
            STEP_BACKDROP -> {
                val backdrop = AppPreferences.prefs?.getString("backdropDataStatus", "0") ?: "0"
                if (backdrop == "0") { resetBackdropTable() } else { finishImport() }
            }
            else -> finishImport()
        }
    }

    /**
     * Starts the backdrop pass only while backdropDataStatus is "0"; any other value finishes the
     * import at once.
     */
    fun resetBackdropTable() {
        val backdrop = AppPreferences.prefs?.getString("backdropDataStatus", "0") ?: "0"
        if (backdrop == "0") {
            // A separate helper instance is opened and closed for the drop; streamDatabase is used
            // afterwards to read the movies.
            val sdb = StreamDatabaseHelper(this)
            try {
                sdb.database = sdb.writableDatabase
                // Calling the helper's onCreate with the open database recreates the dropped table
                // empty. A failure is only printed, and the pass continues.
                sdb.database?.apply { execSQL("DROP TABLE IF EXISTS table_back_drop"); sdb.onCreate(this) }
            } catch (e: Exception) { e.printStackTrace() } finally { sdb.database?.close() }
            // Read after the drop, so it returns the movie streams saved earlier in this import.
            recentAddedMovieList = streamDatabase.getStreams("movie")
            fetchNextVodInfo()
        } else { finishImport() }
    }

    /**
     * Replaces the stored categories of one type and then moves on. The delete only removes rows
     * whose category_type equals type, so other sections keep their categories. runStep is called
     * inside the block after the insert, so the next request starts only once the rows are
     * written. A null or empty list leaves the table as it was and advances at once.
     */
    fun handleSaveCategories(categories: ArrayList<CategoryModel>?, type: String, nextStep: String) {
        if (!categories.isNullOrEmpty()) {
            // Dispatchers.Main queues the block instead of running it inline, so this method
            // returns first and the database work runs later on the main thread.
            CoroutineScope(Dispatchers.Main).launch {
                try { streamDatabase.database = streamDatabase.writableDatabase; streamDatabase.database?.delete("table_categories", "category_type=?", arrayOf(type)) }
                catch (e: Exception) { e.printStackTrace() } finally { streamDatabase.database?.close() }
                streamDatabase.insertCategories(categories, type, false)
                runStep(nextStep)
            }
        } else { runStep(nextStep) }
    }

    /**
     * Rebuilds the whole stream table for type: it drops the table, recreates it through the
     * helper's onCreate and inserts the new rows. A null or empty list keeps the old table and
     * only advances.
     */
    fun handleSaveStreamData(streams: ArrayList<StreamDataModel>?, type: String, nextStep: String) {
        if (!streams.isNullOrEmpty()) {
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    streamDatabase.database = streamDatabase.writableDatabase
                    // TableNames maps the type given by the callers ("movie", "series" or "live")
                    // to the table dropped below.
                    val table = TableNames.tableNameFor(type)
                    streamDatabase.database?.apply { execSQL("DROP TABLE IF EXISTS $table"); streamDatabase.onCreate(this) }
                } catch (e: Exception) { e.printStackTrace() } finally { streamDatabase.database?.close() }
                streamDatabase.insertStreams(streams, type, false)
                // As in handleSaveCategories, the next step starts only once this table is
                // rebuilt, so the backdrop pass reads the new rows.
                runStep(nextStep)
            }
        } else { runStep(nextStep) }
    }

    /**
     * Last part of the backdrop pass. Every stored series with a backdrop path or a cover is
     * copied into the backdrop table, alongside the movie details added by onStreamsLoaded. Series
     * with neither field are left out, and an empty result inserts nothing. finishImport runs in
     * every case.
     */
    fun buildBackdropList() {
        val list = ArrayList<StreamDataModel>()
        // Reads through a new helper instance rather than streamDatabase.
        val seriesList = StreamDatabaseHelper(this).getStreams("series")
        if (!seriesList.isNullOrEmpty()) {
            for (model in seriesList) {
                if (!model.backdropPath.isNullOrEmpty() || !model.cover.isNullOrEmpty()) list.add(model)
            }
            if (list.isNotEmpty()) StreamDatabaseHelper(this).insertStreams(list, "backdrop", false)
        }
        finishImport()
    }

    /**
     * Sets the three section labels and the progress message for step. The sections move from
     * updating to completed in order: movies, then series, then live. When isDropRefresh is true,
     * a section not being refreshed shows completed instead of waiting.
     */
    fun showImportStatus(step: String) {
        when (step) {
            // The backdrop step shares the movie view, since that pass fetches movie details.
            STEP_START, STEP_MOVIES, STEP_BACKDROP -> {
                loadAds()
                findViewById<TextView>(R.id.tvMovieStatus)?.text = getString(R.string.updating)
                findViewById<TextView>(R.id.tvSeriesStatus)?.text = if (isDropRefresh) getString(R.string.completed) else getString(R.string.waiting)
                findViewById<TextView>(R.id.tvLiveStatus)?.text = if (isDropRefresh) getString(R.string.completed) else getString(R.string.waiting)
                // The message joins three string resources, with a line break before the
                // please-wait text.
                findViewById<TextView>(R.id.tvImportingStreams)?.text = "${getString(R.string.now_update)} ${getString(R.string.movies)}. \n${getString(R.string.please_wait)}"
            }
            STEP_MOVIE_STREAMS, STEP_SERIES -> {
                loadAds()
                findViewById<TextView>(R.id.tvMovieStatus)?.text = getString(R.string.completed)
                findViewById<TextView>(R.id.tvSeriesStatus)?.text = getString(R.string.updating)
                findViewById<TextView>(R.id.tvLiveStatus)?.text = if (isDropRefresh) getString(R.string.completed) else getString(R.string.waiting)
                findViewById<TextView>(R.id.tvImportingStreams)?.text = "${getString(R.string.now_update)} ${getString(R.string.series)}. \n${getString(R.string.please_wait)}"
            }
            STEP_LIVE_CATEGORIES, STEP_LIVE_STREAMS -> {
                loadAds()
                findViewById<TextView>(R.id.tvMovieStatus)?.text = getString(R.string.completed)
                findViewById<TextView>(R.id.tvSeriesStatus)?.text = getString(R.string.completed)
                findViewById<TextView>(R.id.tvLiveStatus)?.text = getString(R.string.updating)
                findViewById<TextView>(R.id.tvImportingStreams)?.text = "${getString(R.string.now_update)} ${getString(R.string.live)}. \n${getString(R.string.please_wait)}"
            }
        }
    }

    /**
     * Handles a step that delivered no data. It writes the step's flag back to false or "0", so a
     * later run tries it again, and then moves on to the following step instead of stopping. For
     * "get_vod_info" it only skips the current movie. The catch blocks in this class call it with
     * their request's type.
     */
    override fun onStepComplete(type: String) {
        when (type) {
            "get_vod_categories" -> { AppPreferences.editor?.putBoolean("movieCategoryApiStatus", false)?.apply(); runStep(STEP_MOVIES) }
            "get_vod_streams" -> { AppPreferences.editor?.putBoolean("movieDataApiStatus", false)?.apply(); runStep(STEP_MOVIE_STREAMS) }
            "get_vod_info" -> { counter++; fetchNextVodInfo() }
            "get_series_categories" -> { AppPreferences.editor?.putString("SeriesCatStatus", "0")?.apply(); runStep(STEP_SERIES) }
            "get_series" -> { AppPreferences.editor?.putString("SeriesDataStatus", "0")?.apply()
                // With hideLiveTv true, both live steps are skipped and the backdrop step comes
                // right after series.
                if (AppPreferences.prefs?.getBoolean("hideLiveTv", false) == true) runStep(STEP_BACKDROP) else runStep(STEP_LIVE_CATEGORIES) }
            "get_live_categories" -> { AppPreferences.editor?.putString("liveCatStatus", "0")?.apply()
                // Even after a live categories failure, hideLiveTv decides between live streams
                // and the backdrop step.
                if (AppPreferences.prefs?.getBoolean("hideLiveTv", false) == true) runStep(STEP_BACKDROP) else runStep(STEP_LIVE_STREAMS) }
            "get_live_streams" -> { AppPreferences.editor?.putString("liveDataStatus", "0")?.apply(); runStep(STEP_BACKDROP) }
        }
    }

    /**
     * Ends the import. It shows a toast that depends on the intent action, then starts the next
     * screen and finishes this one. Movie-only and series-only refreshes each get their own
     * message. The general message needs stepCount != 0 and an action that does not contain
     * "already data loaded", and its wording depends on hideLiveTv. A live-only refresh matches
     * neither of the first two checks and falls into the general branch.
     */
    fun finishImport() {
        // contains() must find the literal exactly, leading space included.
        if (intentAction != null && intentAction!!.contains(" drop only movie")) {
            ToastMaker.make(AppActivity.context(), getString(R.string.refresh_movie_successfully), 2000, 1).show()
        } else if (intentAction != null && intentAction!!.contains("drop only series")) {
            ToastMaker.make(AppActivity.context(), getString(R.string.refresh_series_successfully), 2000, 1).show()
        } else if (intentAction == null || !intentAction!!.contains("already data loaded")) {
            if (stepCount != 0) {
                val hideLive = AppPreferences.prefs?.getBoolean("hideLiveTv", false) ?: false
                ToastMaker.make(AppActivity.context(),
                    if (hideLive) getString(R.string.only_movie_series_update_messages)
                    else getString(R.string.movie_series_update_message),
                    2000, 1).show()
            }
        }
        // Opens ImportEPGActivity when epg_api_status is not true and external_epg is true or
        // unset. With neither key stored, for example, the user lands on the EPG import; with
        // epg_api_status true, the user goes to the dashboard.
        if (AppPreferences.prefs?.getBoolean("epg_api_status", false) != true &&
            (AppPreferences.prefs?.getBoolean("external_epg", true) ?: true)) {
            startActivity(Intent(this, ImportEPGActivity::class.java)); finish()
        } else {
            startActivity(Intent(this, DashboardActivity::class.java)); finish()
        }
    }

    /**
     * Receives stream lists by request type. Each branch writes the done flag before the rows are
     * saved, then hands off to handleSaveStreamData with the next step. Movie streams lead to
     * STEP_MOVIE_STREAMS, which starts the series requests.
     */
    override fun onStreamsLoaded(list: ArrayList<StreamDataModel>?, type: String) {
        when (type) {
            "get_live_streams" -> { AppPreferences.editor?.putString("liveDataStatus", "1")?.apply(); handleSaveStreamData(list, "live", STEP_BACKDROP) }
            "get_vod_streams" -> { AppPreferences.editor?.putBoolean("movieDataApiStatus", true)?.apply(); handleSaveStreamData(list, "movie", STEP_MOVIE_STREAMS) }
            "get_vod_info" -> {
                try {
                    if (!list.isNullOrEmpty()) {
                        val model = list[0]
                        if (!model.backdropPath.isNullOrEmpty() || !model.plot.isNullOrEmpty() || !model.cast.isNullOrEmpty()) {
                            // Inserts the whole list into the backdrop table in a queued block;
                            // the loop continues without waiting for the insert.
                            CoroutineScope(Dispatchers.Main).launch { streamDatabase.insertStreams(list, "backdrop", false) }
                        }
                    }
                    counter++; fetchNextVodInfo()
                } catch (e: Exception) { counter++; fetchNextVodInfo() }
            }
            "get_series" -> {
                // Series are marked done before saving, so a later runStep skips the series
                // request.
                AppPreferences.editor?.putString("SeriesDataStatus", "1")?.apply()
                // hideLiveTv true skips both live steps and goes to the backdrop pass.
                if (AppPreferences.prefs?.getBoolean("hideLiveTv", false) == true) handleSaveStreamData(list, "series", STEP_BACKDROP)
                else handleSaveStreamData(list, "series", STEP_LIVE_CATEGORIES)
            }
        }
    }

    /**
     * Receives category lists by request type, sets that step's done flag and saves them through
     * handleSaveCategories, which then advances. Movie categories lead to STEP_MOVIES, which
     * fetches movie streams. Series categories lead to STEP_SERIES. Live categories lead to live
     * streams, or to the backdrop step when hideLiveTv is true.
     */
    override fun onCategoriesLoaded(list: ArrayList<CategoryModel>?, type: String) {
        when (type) {
            "get_vod_categories" -> { AppPreferences.editor?.putBoolean("movieCategoryApiStatus", true)?.apply(); handleSaveCategories(list, "movie", STEP_MOVIES) }
            "get_series_categories" -> { AppPreferences.editor?.putString("SeriesCatStatus", "1")?.apply(); handleSaveCategories(list, "series", STEP_SERIES) }
            "get_live_categories" -> { AppPreferences.editor?.putString("liveCatStatus", "1")?.apply()
                if (AppPreferences.prefs?.getBoolean("hideLiveTv", false) == true) handleSaveCategories(list, "live", STEP_BACKDROP)
                else handleSaveCategories(list, "live", STEP_LIVE_STREAMS) }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Passes the current orientation read from resources; newConfig itself is not read.
        AppUtils.applyOrientation(resources.configuration.orientation,this)
    }

    /**
     * Sets up the status screen from the intent action, then starts the first unfinished step. The
     * chain below follows the same order as runStep, but it also increments stepCount and updates
     * the labels, and it alone checks movie categories, which runStep never requests. When every
     * flag shows done it finishes at once, without the backdrop pass.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityThemeHelper.applyTheme(this)
        setContentView(R.layout.activity_import)

        // Must be set before any request is enqueued, since every save goes through it.
        streamDatabase= StreamDatabaseHelper(this)
        serverUrl = UserPreferences.prefs?.getString("url","")?:""

        // The live section is hidden whenever live TV is hidden, matching the pipeline, which then
        // skips the live steps.
        if(AppPreferences.isLiveHidden()){
            findViewById<LinearLayout>(R.id.ll_live)?.visibility= View.GONE
        }
        else{
            findViewById<LinearLayout>(R.id.ll_live)?.visibility= View.VISIBLE
        }

        intent?.let {
            intentAction=it.action
        }
        // Each refresh action sets isDropRefresh and shows its own section as updating. Any other
        // action starts from the movie view with the downloading message.
        if (intentAction!=null && intentAction!!.contains(" drop only movie")){
            isDropRefresh=true

            showImportStatus(STEP_MOVIES)
        }
        else if (intentAction!=null && intentAction!!.contains("drop only series")){
            isDropRefresh=true

            showImportStatus(STEP_SERIES)
        }
        else if (intentAction!=null && intentAction!!.contains(" drop only live")){
            isDropRefresh=true

            showImportStatus(STEP_LIVE_STREAMS)
        }
        else{
            isDropRefresh=false
            showImportStatus(STEP_START)
            findViewById<TextView>(R.id.tvImportingStreams)?.text=getString(R.string.downloads_movies)
        }

        // No request starts when the account check fails, and the screen stays as shown.
        if (InputValidator.isAccountValid()) {
            val savedMovieCatStatus = AppPreferences.prefs?.getBoolean("movieCategoryApiStatus", false) ?: false
            if (!savedMovieCatStatus) {
                // Today's date is saved only when the import begins from movie categories.
                AppPreferences.editor?.putString("date", ActivityThemeHelper.todayDate())?.apply()
                // Each branch that issues a request increments stepCount, so finishImport knows
                // this visit downloaded something.
                stepCount++
                showImportStatus(STEP_START)
                try {
                    val api = RetrofitClient.instance.retrofit(serverUrl).create(ApiService::class.java)
                    val u = UserPreferences.prefs?.getString("username", "") ?: ""
                    val p = UserPreferences.prefs?.getString("password", "") ?: ""
                    val call = api.getCategories(u, p, "get_vod_categories")
                    call?.enqueue(CategoriesCallback(this, "get_vod_categories"))
                } catch (e: Exception) { onStepComplete("get_vod_categories") }
            } else {
                val savedMovieStatus = AppPreferences.prefs?.getBoolean("movieDataApiStatus", false) ?: false
                if (!savedMovieStatus) {
                    stepCount++
                    showImportStatus(STEP_MOVIES)
                    try {
                        val api = RetrofitClient.instance.retrofit(serverUrl).create(ApiService::class.java)
                        val u = UserPreferences.prefs?.getString("username", "") ?: ""
                        val p = UserPreferences.prefs?.getString("password", "") ?: ""
                        val call = api.getStreams(u, p, "get_vod_streams")
                        call?.enqueue(StreamsCallback(this, "get_vod_streams"))
                    } catch (e: Exception) { onStepComplete("get_vod_streams") }
                } else if (AppPreferences.seriesCatStatus() == "0") {
                        // Movies already stored: the series categories request comes first.
                        showImportStatus(STEP_MOVIE_STREAMS); stepCount++
                        try {
                            val api = RetrofitClient.instance.retrofit(serverUrl).create(ApiService::class.java)
                            val u = UserPreferences.prefs?.getString("username", "") ?: ""
                            val p = UserPreferences.prefs?.getString("password", "") ?: ""
                            val call = api.getCategories(u, p, "get_series_categories")
                            call?.enqueue(CategoriesCallback(this, "get_series_categories"))
                        } catch (e: Exception) { onStepComplete("get_series_categories") }
                    } else if (AppPreferences.seriesDataStatus() == "0") {
                            stepCount++; showImportStatus(STEP_SERIES)
                            try {
                                val api = RetrofitClient.instance.retrofit(serverUrl).create(ApiService::class.java)
                                val u = UserPreferences.prefs?.getString("username", "") ?: ""
                                val p = UserPreferences.prefs?.getString("password", "") ?: ""
                                val call = api.getSeries(u, p, "get_series")
                                call?.enqueue(SeriesInfoCallback(this, "get_series"))
                            } catch (e: Exception) { e.printStackTrace(); onStepComplete("get_series") }
                        } else if (!AppPreferences.isLiveHidden() && AppPreferences.liveCatStatus() == "0") {
                                stepCount++; showImportStatus(STEP_LIVE_CATEGORIES)
                                try {
                                    val api = RetrofitClient.instance.retrofit(serverUrl).create(ApiService::class.java)
                                    val u = UserPreferences.prefs?.getString("username", "") ?: ""
                                    val p = UserPreferences.prefs?.getString("password", "") ?: ""
                                    val call = api.getCategories(u, p, "get_live_categories")
                                    call?.enqueue(CategoriesCallback(this, "get_live_categories"))
                                } catch (e: Exception) { onStepComplete("get_live_categories") }
                            } else if (!AppPreferences.isLiveHidden() && AppPreferences.liveDataStatus() == "0") {
                                    stepCount++; showImportStatus(STEP_LIVE_STREAMS)
                                    try {
                                        val api = RetrofitClient.instance.retrofit(serverUrl).create(ApiService::class.java)
                                        val u = UserPreferences.prefs?.getString("username", "") ?: ""
                                        val p = UserPreferences.prefs?.getString("password", "") ?: ""
                                        val call = api.getStreams(u, p, "get_live_streams")
                                        call?.enqueue(StreamsCallback(this, "get_live_streams"))
                                    } catch (e: Exception) { onStepComplete("get_live_streams") }
                                } else { finishImport() }
            }
        }

        // The EPG row is always hidden on this screen.
        findViewById<LinearLayout>(R.id.ll_EPG)?.visibility=View.GONE


    }



    /**
     * Applies the saved language again on pause whenever it is not "en", which is also the value
     * used when none is stored.
     */
    override fun onPause() {
        super.onPause()
        val language: String = AppPreferences.prefs?.getString("language", "en") ?: "en"
        if(language!="en"){
            ActivityThemeHelper.applyLocale(this)
        }
    }
    
}
