package iptv.app.core.ui

import android.app.Activity
import android.content.DialogInterface

/** The cancel button: closes the install dialog and finishes. */
open class PlayerInstallCancelListener(private val activity: Activity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        activity.finish()
    }
}
