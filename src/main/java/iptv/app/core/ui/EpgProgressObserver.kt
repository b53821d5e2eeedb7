package iptv.app.core.ui

import android.app.Activity
import android.widget.TextView
import androidx.lifecycle.Observer
import com.syreria.ott4k.android.R

/** Shows how many programmes the EPG import has read. */
class EpgProgressObserver(private val activity: Activity) : Observer<Int> {
    override fun onChanged(value: Int) {
        activity.findViewById<TextView>(R.id.tvEPGProgress)?.text = value.toString()
    }
}
