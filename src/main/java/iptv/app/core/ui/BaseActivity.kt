/*
 * The base of the app's screens: initBase applies the stored language, and loadAds is the ad
 * banner's place. No ad network is named, so it is a plain stand-in that shows no ad.
 */
package iptv.app.core.ui

import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import iptv.app.core.helpers.ActivityThemeHelper

open class BaseActivity : AppCompatActivity() {
    fun initBase() {
        ActivityThemeHelper.applyLocale(this)
    }

    fun loadAds(container: RelativeLayout?) {
        container?.visibility = View.GONE
    }
}
