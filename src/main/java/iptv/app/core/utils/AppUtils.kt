/*
 * Screen helpers shared by the activities: orientation, TV detection and input, the layout check
 * and the theme colour.
 */
package iptv.app.core.utils

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.syreria.ott4k.android.R

object AppUtils {
    /** Landscape screens run full screen; portrait gives the status bar back. */
    @JvmStatic
    fun applyOrientation(orientation: Int, activity: Activity) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    @JvmStatic
    fun isTv(context: Context): Boolean {
        val modes = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager?
        return modes?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    /** A single-line text field that closes the keyboard with Done. */
    @JvmStatic
    fun setupTvInput(activity: Activity, editText: EditText?) {
        editText?.isFocusableInTouchMode = true
        editText?.isSingleLine = true
        editText?.imeOptions = EditorInfo.IME_ACTION_DONE
    }

    /** The login form is still in place after a configuration change. */
    @JvmStatic
    fun isLayoutValid(activity: Activity): Boolean =
        activity.findViewById<EditText>(R.id.et_name) != null && activity.findViewById<EditText>(R.id.et_p3) != null

    @JvmStatic
    fun themeColor(context: Context): Int = ContextCompat.getColor(context, R.color.colorPrimaryDark)
}
