/*
 * Runs an EPG import on the shared import screen and shows its progress. The screen is switched to
 * the EPG panel, and an ImportViewModel is built through ViewModelFactory with a fresh
 * AppRepository. Its status and progress LiveData are watched by observers bound to this activity.
 * importEpg() is started on an IO coroutine of the view model so the main thread stays free.
 */
package com.zenvizo.xtreamproiptv.activities

import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.syreria.ott4k.android.R
import iptv.app.core.ui.BaseActivity
import iptv.app.core.ui.EpgProgressObserver
import iptv.app.core.ui.EpgStatusObserver
import iptv.app.core.factory.ViewModelFactory
import iptv.app.core.helpers.ActivityThemeHelper
import iptv.app.core.repository.AppRepository
import iptv.app.core.viewmodels.ImportViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ImportEPGActivity : BaseActivity() {
    lateinit var viewModel: ImportViewModel
    companion object {
        const val NO_RESULT: Int = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature must run before any content is added, so it comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        ActivityThemeHelper.applyTheme(this)


        setContentView(R.layout.activity_import)

        findViewById<TextView>(R.id.tvImportingStreams)?.setText(
            resources.getString(R.string.downloading_tv_guide))

        val factory = ViewModelFactory(AppRepository())
        viewModel = ViewModelProvider(this, factory).get(ImportViewModel::class.java)

        loadAds(findViewById<RelativeLayout>(R.id.rl_ads))



        findViewById<TextView>(R.id.tvEPGStatus)?.setText(getString(R.string.updating))

        // Replaces the text set above with one built from the now_update, epg and please_wait
        // strings, split over two lines.
        findViewById<TextView>(R.id.tvImportingStreams)?.setText(
            "${getString(R.string.now_update)} " +
                    "${getString(R.string.epg)}. \n" +
                    getString(R.string.please_wait))

        findViewById<LinearLayout>(R.id.ll_status_bar)?.visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll_EPG)?.visibility = View.VISIBLE

        // LiveData hands values to these observers on the main thread, and only while this
        // activity is started.
        viewModel.status.observe(this, EpgStatusObserver(
            this))
        viewModel.progress.observe(this, EpgProgressObserver(
            this))

        // Run the EPG import on a background coroutine of the view model, once: a recreated
        // screen watches the run already started, and closing the screen cancels it.
        if (viewModel.job == null) viewModel.job = viewModel.viewModelScope.launch(Dispatchers.IO) { viewModel.importEpg() }
    }
}
