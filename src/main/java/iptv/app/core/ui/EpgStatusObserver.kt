/*
 * Reacts to the EPG import's final status string: anything other than STATUS_DONE counts as a
 * failure, and either way the screen moves on.
 */
package iptv.app.core.ui

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.lifecycle.Observer
import com.syreria.ott4k.android.R
import com.zenvizo.xtreamproiptv.activities.DashboardActivity
import iptv.app.core.database.AppPreferences
import iptv.app.core.viewmodels.ImportViewModel

/** Shows how the EPG import ended, records a success in epg_api_status, and opens the dashboard. */
class EpgStatusObserver(private val activity: Activity) : Observer<String> {
    override fun onChanged(value: String) {
        val done = value == ImportViewModel.STATUS_DONE
        activity.findViewById<TextView>(R.id.tvEPGStatus)?.text =
            activity.getString(if (done) R.string.completed else R.string.failed)
        if (done) AppPreferences.editor?.putBoolean("epg_api_status", true)?.apply()
        // The dashboard opens on failure too, so a failed guide does not keep the user from it;
        // finish takes the import screen off the back stack.
        activity.startActivity(Intent(activity, DashboardActivity::class.java))
        activity.finish()
    }
}
