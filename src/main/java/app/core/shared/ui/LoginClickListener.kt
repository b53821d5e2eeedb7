package app.core.shared.ui

import com.zenvizo.xtreamproiptv.activities.M3uLoginActivity

/** The form's other button logs in the same way. */
class LoginClickListener(activity: M3uLoginActivity) : AddUserClickListener(activity)
