/*
 * Builds the app's toasts: millis over two seconds gives a long toast. type tells success (1) from
 * error (3) and is kept for callers; both look the same.
 */
package iptv.app.core.utils

import android.content.Context
import android.widget.Toast

object ToastMaker {
    @JvmStatic
    fun make(context: Context, text: String, millis: Int, type: Int): Toast =
        Toast.makeText(context, text, if (millis > 2000) Toast.LENGTH_LONG else Toast.LENGTH_SHORT)
}
