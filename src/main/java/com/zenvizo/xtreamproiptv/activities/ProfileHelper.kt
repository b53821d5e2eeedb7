/*
 * Gives up on the profile being handled: the screen in front stays open, and its result is marked
 * cancelled.
 */
package com.zenvizo.xtreamproiptv.activities

import android.app.Activity

object ProfileHelper {
    @JvmStatic
    fun reset() {
        (AppActivity.current() as? Activity)?.setResult(Activity.RESULT_CANCELED)
    }
}
