/*
 * Edits a saved multi-user profile passed in the "model" extra and writes the changes back to the
 * multi_users table. onCreate reads the profile, fills the name, username, password and url
 * fields, and hides the fields that the profile type does not use. A missing profile ends the
 * activity at once. On save, onClick checks the fields in order, copies them into the same profile
 * object, updates the row keyed by userId and returns RESULT_OK, while cancel only calls
 * ProfileHelper.reset(). onPause reapplies the locale when the stored language is not English.
 */
package com.zenvizo.xtreamproiptv.activities

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputLayout
import com.syreria.ott4k.android.R
import com.zenvizo.xtreamproiptv.models.MultiUserDBModel
import iptv.app.core.ui.PasswordVisibilityListener
import iptv.app.core.database.MultiUserDatabase
import iptv.app.core.database.AppPreferences
import iptv.app.core.helpers.ActivityThemeHelper
import iptv.app.core.utils.AppUtils
import iptv.app.core.utils.ButtonFocusListener
import iptv.app.core.utils.InputValidator

class EditProfileActivity : AppCompatActivity(), View.OnClickListener {

    var database: MultiUserDatabase? = null
    var profile: MultiUserDBModel? = null
    var changed = false

    companion object {
        const val NO_RESULT = 0
    }

    /**
     * Sets the "required" error only when isEmpty is true, while the shake and the focus request
     * happen for any non-null field; a null field makes the call do nothing.
     */
    fun shakeField(field: EditText?, isEmpty: Boolean) {
        if (isEmpty && field != null) {
            field.error = getString(R.string.required)
        }

        if (field != null) {
            val shake: Animation =
                AnimationUtils.loadAnimation(this, R.anim.shake)
            field.startAnimation(shake)
        }

        field?.requestFocus()
        field?.requestFocusFromTouch();
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_negative -> {
                ProfileHelper.reset()
            }

            R.id.btn_positive -> {
                // Save goes on only if InputValidator.isValid() passes. The else-if chain then
                // flags just the first blank field in the order name, et_p1, et_p2, so a form with
                // both name and et_p1 blank shakes only the name. et_p1 and et_p2 count only while
                // shown, so an M3U profile saves with blank credentials.
                if (!InputValidator.isValid()) return
                val inputUsername = findViewById<EditText>(R.id.et_p1)?.text.toString()
                val inputPassword = findViewById<EditText>(R.id.et_p2)?.text.toString()
                val inputProName = findViewById<EditText>(R.id.et_name)?.text.toString()
                val url = findViewById<EditText>(R.id.et_p3)?.text.toString()

                var cancel = false
                // trim { it <= ' ' } drops spaces and control characters, so a value such as "
                // \t" counts as blank.
                if (inputProName.trim { it <= ' ' }.isEmpty()) {
                    shakeField(findViewById(R.id.et_name), true)
                    cancel = true
                } else if (findViewById<View>(R.id.et_p1)?.visibility == View.VISIBLE && inputUsername.trim { it <= ' ' }.isEmpty()) {
                    shakeField(findViewById(R.id.et_p1), true)
                    cancel = true
                } else if (findViewById<View>(R.id.et_p2)?.visibility == View.VISIBLE && inputPassword.trim { it <= ' ' }.isEmpty()) {
                    shakeField(findViewById(R.id.et_p2), true)
                    cancel = true
                }


                if (!cancel) {

                    // et_p1 is written to username and et_p2 to password, the same way onCreate
                    // filled them. et_p3 is hidden but still holds the loaded url, so the url is
                    // saved back unchanged.
                    profile?.run {
                        username = inputUsername
                        password = inputPassword
                        name = inputProName
                        this.url = url
                    }

                    if (database == null) {
                        MultiUserDatabase(this)
                    }

                    // With no profile the method returns here without touching the database or
                    // setting a result.
                    val user = profile ?: return

                    //Update details in database
                    database?.run {
                        try {
                            // The writable handle is kept in the helper's db property so the
                            // finally block can close it whether or not the update throws.
                            db = writableDatabase
                            val values = ContentValues()
                            values.put("username", user.username)
                            values.put("password", user.password)
                            values.put("url", user.url)
                            values.put("name", user.name)
                            // Only the row whose userid equals the profile's userId is changed,
                            // with the id passed as a string bind argument; a userId with no
                            // matching row changes nothing.
                            db?.update(
                                "multi_users",
                                values,
                                "userid=?",
                                arrayOf(user.userId.toString())
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Log.e("MultiUserDatabase", "updateProfile()->$e")
                        } finally {
                            db?.close()
                        }
                    }
                    // The caller gets RESULT_OK with an empty Intent once the blank checks pass.
                    // The catch above only logs, so a failed update also ends here.
                    setResult(Activity.RESULT_OK, Intent())
                    finish()
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reads the orientation from resources after super has applied the new configuration.
        AppUtils.applyOrientation(resources.configuration.orientation, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityThemeHelper.applyTheme(this)
        setContentView(R.layout.activity_nigol)

        database = MultiUserDatabase(this)

        // Reuses a shared layout, relabelling its buttons as cancel and save and hiding the VPN
        // button.
        findViewById<Button>(R.id.btn_negative)?.text = getString(R.string.cancel)
        findViewById<Button>(R.id.btn_positive)?.text = getString(R.string.save)

        findViewById<Button>(R.id.buttonVpn)?.visibility = View.GONE

        findViewById<Button>(R.id.btn_negative)?.setOnClickListener(this)
        findViewById<Button>(R.id.btn_positive)?.setOnClickListener(this)

        findViewById<Button>(R.id.btn_positive)
                ?.onFocusChangeListener = (
                ButtonFocusListener(
                    findViewById(R.id.btn_positive),
                    this
                ))
        findViewById<Button>(R.id.btn_negative)
                ?.onFocusChangeListener = (
                ButtonFocusListener(
                    findViewById(R.id.btn_negative),
                    this
                ))


        // Focus starts on the name field, the first field the save checks look at.
        findViewById<EditText>(R.id.et_name)?.requestFocus()
        findViewById<EditText>(R.id.et_name)?.isFocusableInTouchMode = true


        // The url field, its label and its layout are hidden, but et_p3 keeps the text set below,
        // which onClick reads back.
        findViewById<EditText>(R.id.et_p3)?.visibility = View.GONE

        findViewById<TextView>(R.id.text_url)?.visibility = View.GONE
        findViewById<TextInputLayout>(R.id.textinputlayout_url)?.visibility = View.GONE

        findViewById<ImageView>(R.id.ic_eyes)
            .setOnClickListener(PasswordVisibilityListener(this))


        // A failure while setting the bar colours is printed and ignored, so the screen still
        // opens.
        try {
            window?.navigationBarColor = AppUtils.themeColor(this)
            window?.statusBarColor = AppUtils.themeColor(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }


        // The profile must arrive as a Parcelable under "model"; everything below depends on it.
        profile = intent?.getParcelableExtra("model")

        //M3U profiles have no username or password fields.
        if (profile?.type == "xtream code m3u") {
            // Only an exact, case-sensitive match of the type string hides these fields. The
            // hidden fields keep the text filled in below, and onClick still saves it without
            // requiring it.
            findViewById<EditText>(R.id.et_p1)?.visibility = View.GONE
            findViewById<EditText>(R.id.et_p2)?.visibility = View.GONE
            findViewById<TextInputLayout>(R.id.textinputlayour_username)?.visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rlPassword)?.visibility = View.GONE
        }

        val user = profile
        if (user != null) {
            // A null name, username, password or url shows as empty text.
            findViewById<EditText>(R.id.et_name)?.setText(user.name ?: "")
            findViewById<EditText>(R.id.et_p1)?.setText(user.username ?: "")
            findViewById<EditText>(R.id.et_p2)?.setText(user.password ?: "")
            findViewById<EditText>(R.id.et_p3)?.setText(user.url ?: "")
        } else {
            // Without a profile the activity resets and closes without calling setResult, so the
            // caller sees RESULT_CANCELED.
            ProfileHelper.reset()
            finish()
        }

    }


    override fun onPause() {
        super.onPause()

        // Falls back to "en" when preferences are not loaded or the key is absent. The comparison
        // ignores case, so "EN" skips applyLocale while "fr" calls it.
        val currentLanguage = AppPreferences.prefs?.getString("language", "en") ?: "en"

        if (!currentLanguage.equals("en", ignoreCase = true)) {
            ActivityThemeHelper.applyLocale(this)
        }
    }
}
