package iptv.app.core.ui

import android.app.Activity
import android.content.Intent
import com.syreria.ott4k.android.R
import com.zenvizo.xtreamproiptv.activities.DashboardActivity
import io.reactivex.functions.Consumer
import iptv.app.core.utils.ToastMaker

/** A stored playlist opens the dashboard; a failed one leaves the screen with a toast. */
class M3uImportConsumer(private val activity: Activity) : Consumer<Boolean> {
    override fun accept(imported: Boolean) {
        if (imported) {
            activity.startActivity(Intent(activity, DashboardActivity::class.java))
            activity.finish()
        } else {
            ToastMaker.make(activity, activity.getString(R.string.import_failed), 3000, 3).show()
        }
    }
}
