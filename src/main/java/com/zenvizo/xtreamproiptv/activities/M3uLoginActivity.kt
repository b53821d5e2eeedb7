/*
 * Runs the M3U login screen. onCreate inflates the layout, labels both buttons, hides the login
 * button and attaches the click listeners, and onResume focuses the name field and loads ads.
 * validateAndLogin compares a URL with a comma-separated list decoded from a Base64 constant and
 * passes a matching URL to ActivityThemeHelper.loginWithUrl in M3U mode. validateInput rejects
 * blank text and text with spaces, and both rejections go through shakeAndFocus.
 */
package com.zenvizo.xtreamproiptv.activities

import android.content.res.Configuration
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import com.syreria.ott4k.android.R
import app.core.shared.ui.AddUserClickListener
import iptv.app.core.ui.BaseActivity
import app.core.shared.ui.LoginClickListener
import iptv.app.core.helpers.ActivityThemeHelper
import iptv.app.core.utils.AppUtils
import iptv.app.core.utils.ButtonFocusListener
import iptv.app.core.utils.ToastMaker

class M3uLoginActivity : BaseActivity() {
    fun validateAndLogin(url: String, user: String) {
        var isValid = false
        var allowed: List<String> = emptyList()
        try {
            val b64Config = "ODRvZTQwOTQ5dS5zaG9wOjgw"
            val decoded = String(Base64.decode(b64Config, Base64.DEFAULT))
            if (decoded.isNotEmpty()) {
                // The decoded text is split at every comma. If decoding throws, the catch leaves
                // allowed empty, so no URL matches and the invalid-URL toast appears.
                allowed = ArrayList(Regex(",").split(decoded, 0))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The URL is accepted only if it matches one of the bundled entries
        for (entry in allowed) {
            // Matching is by substring in both directions, so a URL passes if it is part of an
            // entry or contains one. The break keeps login to the first match.
            if (entry.contains(url) || url.contains(entry)) {
                ActivityThemeHelper.loginWithUrl(this, url, user, m3u = true, xUI = false)
                isValid = true
                break
            }
        }

        if (!isValid) {
            ToastMaker.make(this, getString(R.string.url_not_valid), 3000, 3).show()
        }
    }

    fun shakeAndFocus(editText: EditText?) {
        if (editText != null) {
            val shake = AnimationUtils.loadAnimation(this, R.anim.shake)
            editText.startAnimation(shake)
        }
        editText?.requestFocus()
        // This focus request always goes to et_p3, whatever field was passed in.
        findViewById<EditText>(R.id.et_p3)?.requestFocusFromTouch()
    }

    fun validateInput(s: String): Boolean {
        // The trim removes characters up to a space, such as tabs, so "  " counts as blank. The
        // later check looks only for the space character, so "a b" is rejected.
        if (s.trim { it <= ' ' }.isEmpty()) {
            findViewById<EditText>(R.id.et_p3)?.error = getString(R.string.required)
            shakeAndFocus(findViewById(R.id.et_p3))
        } else {
            if (!s.contains(" ")) {
                return true
            }
            ToastMaker.make(
                AppActivity.current(),
                getString(R.string.remove_white_space),
                3000, 3
            ).show()
            shakeAndFocus(findViewById(R.id.et_p3))
        }
        return false
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        AppUtils.applyOrientation(newConfig.orientation, this)
        if (!AppUtils.isLayoutValid(this))
            recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initBase()
        // This runs before setContentView, so the theme is in place when the layout inflates.
        ActivityThemeHelper.applyTheme(this)
        setContentView(R.layout.activity_m3u_login)
        findViewById<Button>(R.id.btn_negative)
            ?.setOnFocusChangeListener(
                ButtonFocusListener(
                    findViewById<Button>(R.id.btn_negative),
                    this
                )
            )

        findViewById<Button>(R.id.btn_negative)?.text = getString(R.string.add_user)
        findViewById<Button>(R.id.btn_positive)?.text = getString(R.string.login)

        // The login button is hidden but still gets its listener below, so only the add-user
        // button shows.
        findViewById<Button>(R.id.btn_positive)?.visibility = View.GONE
        findViewById<Button>(R.id.btn_negative)?.setOnClickListener(AddUserClickListener(this))
        findViewById<Button>(R.id.btn_positive)?.setOnClickListener(LoginClickListener(this))
    }

    override fun onResume() {
        super.onResume()
        findViewById<EditText>(R.id.et_name)?.isFocusable = true
        findViewById<EditText>(R.id.et_name)?.requestFocus()
        loadAds(findViewById<RelativeLayout>(R.id.rl_ads))
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
