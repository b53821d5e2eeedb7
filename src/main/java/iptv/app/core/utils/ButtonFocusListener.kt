/*
 * Shows which button a TV remote is on: the focused button grows a little and is fully opaque.
 */
package iptv.app.core.utils

import android.content.Context
import android.view.View
import android.widget.Button

class ButtonFocusListener(private val button: Button?, private val context: Context) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        val scale = if (hasFocus) 1.08f else 1f
        button?.scaleX = scale
        button?.scaleY = scale
        button?.alpha = if (hasFocus) 1f else 0.8f
    }
}
