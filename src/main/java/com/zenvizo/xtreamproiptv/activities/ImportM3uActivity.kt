/*
 * Imports an M3U playlist while showing the shared import screen in stream mode. The
 * StreamDatabaseHelper is created when the activity is constructed and is told to start before the
 * work begins. M3uImportSource then runs as an RxJava callable on the IO scheduler, and its result
 * goes to M3uImportConsumer on the main thread. Status updates from the import arrive through
 * onStatusUpdate.
 */
package com.zenvizo.xtreamproiptv.activities

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.syreria.ott4k.android.R
import iptv.app.core.ui.BaseActivity
import iptv.app.core.ui.ImportTypeRunnable
import iptv.app.core.ui.M3uImportConsumer
import iptv.app.core.ui.M3uImportSource
import iptv.app.core.database.StreamDatabaseHelper
import iptv.app.core.helpers.ActivityThemeHelper
import iptv.app.core.interfaces.ImportProgressListener
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ImportM3uActivity : BaseActivity(), ImportProgressListener {

    companion object {
        const val NO_RESULT = 0
    }


    val streamDatabase = StreamDatabaseHelper(this)

    /** The running import, disposed when the screen is destroyed. */
    var subscription: Disposable? = null

    /**
     * The callback may come from a worker thread, so the view update is posted to the UI thread.
     */
    override fun onStatusUpdate(type: String) {
        runOnUiThread(ImportTypeRunnable(
            this,
            type))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen decorations; it is set
        // before super.onCreate.
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

        super.onCreate(savedInstanceState)

        ActivityThemeHelper.applyTheme(this)


        setContentView(R.layout.activity_import)

        findViewById<LinearLayout>(R.id.llStatus)?.visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.ll_EPG)?.visibility = View.GONE
        streamDatabase.startImport()

        findViewById<TextView>(R.id.tvLoading)?.setText(getString(R.string.downloading_file))

        loadAds(findViewById<RelativeLayout>(R.id.rl_ads))


        val importTask = M3uImportSource(this)
        subscription = Observable.fromCallable(importTask)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                M3uImportConsumer(
                    this
                )
            )


    }

    override fun onDestroy() {
        subscription?.dispose()
        super.onDestroy()
    }
}
