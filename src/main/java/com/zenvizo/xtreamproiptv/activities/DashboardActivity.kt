/*
 * The home screen both imports end on: the time and date, the home header of HomeExtras, and the
 * stored live categories as rows. Choosing a category lists its channels; choosing a channel opens
 * the live player with the channel's stream URL. On API 33 and later it asks once for the
 * notification permission that the expiry reminders need.
 */
package com.zenvizo.xtreamproiptv.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.syreria.ott4k.android.R
import com.syreria.ultra.sports.HomeExtras
import com.syreria.upgrade.CatalogUi
import com.zenvizo.xtreamproiptv.models.StreamDataModel
import com.zenvizo.xtreamproiptv.player.StreamLivePlayerActivity
import iptv.app.core.data.UserPreferences
import iptv.app.core.database.StreamDatabaseHelper
import iptv.app.core.helpers.ActivityThemeHelper
import iptv.app.core.ui.BaseActivity
import java.text.DateFormat
import java.util.Date

class DashboardActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityThemeHelper.applyTheme(this)
        setContentView(R.layout.activity_dashboard)
        val now = Date()
        findViewById<TextView>(R.id.tv_time)?.text = DateFormat.getTimeInstance(DateFormat.SHORT).format(now)
        findViewById<TextView>(R.id.tv_date)?.text = DateFormat.getDateInstance(DateFormat.MEDIUM).format(now)
        HomeExtras.attach(findViewById(android.R.id.content))
        showCategories()
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
    }

    fun showCategories() {
        val rows = findViewById<LinearLayout>(R.id.ll_rows)
        rows.removeAllViews()
        for (category in StreamDatabaseHelper(this).use { it.getCategories("live") }) {
            val row = layoutInflater.inflate(R.layout.item_live_category, rows, false)
            val name = row.findViewById<TextView>(R.id.tv_category_name)
            name.text = category.categoryName
            rows.addView(row)
            CatalogUi.category(name, category.categoryId, "live")
            row.setOnClickListener { showChannels(category.categoryId) }
        }
    }

    fun showChannels(categoryId: String?) {
        val rows = findViewById<LinearLayout>(R.id.ll_rows)
        rows.removeAllViews()
        StreamDatabaseHelper(this).use { it.getStreams("live") }.filter { it.categoryId == categoryId }.forEachIndexed { index, channel ->
            val row = layoutInflater.inflate(R.layout.item_live_channel, rows, false)
            row.findViewById<TextView>(R.id.tv_title).text = channel.name
            row.findViewById<TextView>(R.id.textViewChannelNumber).text = (index + 1).toString()
            row.findViewById<TextView>(R.id.tvLogo).text = channel.name?.take(2)
            rows.addView(row)
            CatalogUi.channel(row, channel.streamIcon, categoryId, null)
            row.setOnClickListener {
                startActivity(Intent(this, StreamLivePlayerActivity::class.java).putExtra("url", streamUrl(channel)))
            }
        }
    }

    /** A playlist entry's own URL, else the panel's live URL for the stream id. */
    private fun streamUrl(channel: StreamDataModel): String {
        channel.url?.let { return it }
        val prefs = UserPreferences.prefs
        val server = (prefs?.getString("url", "") ?: "").trimEnd('/')
        return "$server/live/${prefs?.getString("username", "")}/${prefs?.getString("password", "")}/${channel.streamId}.ts"
    }
}
