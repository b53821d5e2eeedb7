/*
 * Shows the enter screen with the app theme and reapplies the orientation whenever the
 * configuration changes.
 */
package com.zenvizo.xtreamproiptv.activities

import android.content.res.Configuration
import android.os.Bundle
import android.widget.EditText
import com.syreria.ott4k.android.R
import iptv.app.core.ui.BaseActivity
import iptv.app.core.helpers.ActivityThemeHelper
import iptv.app.core.utils.AppUtils

class EnterActivity : BaseActivity() {
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        AppUtils.applyOrientation(newConfig.orientation, this)

        // On TVs, the name field's input is set up and the activity is rebuilt with recreate().
        if (AppUtils.isTv(this)) {
            AppUtils.setupTvInput(this, findViewById<EditText>(R.id.et_name))
            recreate()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initBase()

        ActivityThemeHelper.applyTheme(this)

        setContentView(R.layout.activity_enter)
    }
}
