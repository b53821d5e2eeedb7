/*
 * A Runnable, posted to the UI thread, that writes the now_update text and the section's name into
 * tvLoading.
 */
package iptv.app.core.ui

import android.app.Activity
import android.widget.TextView
import com.syreria.ott4k.android.R

/** Shows the section ("movie", "series" or "live") being imported in tvLoading. */
class ImportTypeRunnable(private val activity: Activity, private val type: String) : Runnable {
    override fun run() {
        // Any type other than movie or series shows the live label.
        val section = when (type) {
            "movie" -> R.string.movies
            "series" -> R.string.series
            else -> R.string.live
        }
        activity.findViewById<TextView>(R.id.tvLoading)?.text =
            "${activity.getString(R.string.now_update)} ${activity.getString(section)}"
    }
}
