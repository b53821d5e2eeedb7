/*
 * The login form's Add user button: checks the playlist URL and logs the profile in with it.
 */
package app.core.shared.ui

import android.view.View
import android.widget.EditText
import com.syreria.ott4k.android.R
import com.zenvizo.xtreamproiptv.activities.M3uLoginActivity

open class AddUserClickListener(private val activity: M3uLoginActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        val name = activity.findViewById<EditText>(R.id.et_name)?.text.toString()
        val url = activity.findViewById<EditText>(R.id.et_p3)?.text.toString()
        if (activity.validateInput(url)) activity.validateAndLogin(url, name)
    }
}
