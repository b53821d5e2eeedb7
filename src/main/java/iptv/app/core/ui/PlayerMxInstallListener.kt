package iptv.app.core.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

/** The install button: opens the store page of the player's package and finishes. */
open class PlayerMxInstallListener(private val activity: Activity,
                                   private val playerPackage: String = "com.mxtech.videoplayer.ad") :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$playerPackage")))
        activity.finish()
    }
}
