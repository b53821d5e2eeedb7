/*
 * Hands the stream URL from the "url" extra to an external player and then finishes: MX Player by
 * default, or VLC when "player_type" is "vlc". For MX the paid package is preferred over the free
 * one. If the chosen player cannot be started, or VLC is not installed, a non-cancelable dialog
 * offers to install it, and its buttons are handled by listeners given this activity. A missing
 * URL finishes at once, and any other player type calls ProfileHelper.reset().
 */
package com.zenvizo.xtreamproiptv.activities

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.syreria.ott4k.android.R
import iptv.app.core.dialogs.PlayerPickerDialog
import iptv.app.core.ui.PlayerInstallCancelListener
import iptv.app.core.ui.PlayerMxInstallListener
import iptv.app.core.ui.PlayerVlcCancelListener
import iptv.app.core.ui.PlayerVlcInstallListener

class ExternalPlayerActivity : AppCompatActivity(), PlayerPickerDialog.Callback {

    var videoUri: Uri? = null

    companion object {
        const val NO_RESULT = 0

    }

    /**
     * The dialog cannot be dismissed with back or an outside tap, so the user must choose install
     * or cancel.
     */
    fun showInstallPlayerDialog() {
        //alert dialog to mention downloading
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle(getString(R.string.media_player))
        alertDialogBuilder.setMessage(getString(R.string.alert_vlc_player))
        alertDialogBuilder.setPositiveButton(
            getString(R.string.install_it),
            PlayerVlcInstallListener(
                this
            )
        )
        alertDialogBuilder.setNegativeButton(
            getString(R.string.cancel),
            PlayerVlcCancelListener(
                this
            )
        )
        alertDialogBuilder.setCancelable(false)
        alertDialogBuilder.create().show()


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        var mode = intent?.getStringExtra("player_type")

        // A null or empty player_type means "mx", so an intent carrying only a url opens MX
        // Player.
        if (mode.isNullOrEmpty()) {
            mode = "mx"
        }

        val url = intent?.extras?.getString("url")
        // Only a non-empty url is parsed; otherwise the else branch finishes the activity.
        if (!url.isNullOrEmpty()) {
            videoUri = Uri.parse(url)

            if (mode == "mx") {
                try {
                    //check for MX Pro
                    val proStatus = try {
                        packageManager.getPackageInfo("com.mxtech.videoplayer.pro", PackageManager.GET_ACTIVITIES)
                        true
                    } catch (ex: PackageManager.NameNotFoundException) {
                        ex.printStackTrace()
                        false
                    }
                    if (proStatus) {
                        val playerIntent = Intent()
                        // Explicit component names open the player screen directly. The "package"
                        // extra carries this app's package name, and the stream is typed as
                        // application/x-mpegURL.
                        playerIntent.setClassName(
                            "com.mxtech.videoplayer.pro",
                            "com.mxtech.videoplayer.pro.ActivityScreen"
                        )
                        playerIntent.putExtra("package", packageName)
                        playerIntent.setDataAndType(videoUri, "application/x-mpegURL")
                        playerIntent.setPackage("com.mxtech.videoplayer.pro")
                        startActivity(playerIntent)
                        finish()

                    } else {
                        // Without the paid package the free one is tried. If it is absent too,
                        // startActivity throws ActivityNotFoundException, which is caught below to
                        // show the MX install dialog.
                        val playerIntent = Intent()
                        playerIntent.setClassName(
                            "com.mxtech.videoplayer.ad",
                            "com.mxtech.videoplayer.ad.ActivityScreen"
                        )
                        playerIntent.putExtra("package", packageName)
                        playerIntent.setDataAndType(videoUri, "application/x-mpegURL")
                        startActivity(playerIntent)
                        finish()
                    }
                } catch (ex: ActivityNotFoundException) {

                    //alert dialog to mention downloading
                    val alertDialogBuilder = AlertDialog.Builder(this)
                    alertDialogBuilder.setTitle(getString(R.string.media_player))
                    alertDialogBuilder.setMessage(getString(R.string.alert_mx_player))
                    alertDialogBuilder.setPositiveButton(
                        getString(R.string.install_it),
                        PlayerMxInstallListener(this)
                    )
                    alertDialogBuilder.setNegativeButton(
                        getString(R.string.cancel),
                        PlayerInstallCancelListener(
                            this
                        )
                    )
                    alertDialogBuilder.setCancelable(false)
                    alertDialogBuilder.create().show()
                }

            } else if (mode == "vlc") {
                val vlcInstalled = try {
                    packageManager.getPackageInfo("org.videolan.vlc", PackageManager.GET_ACTIVITIES)
                    true
                } catch (ex: PackageManager.NameNotFoundException) {
                    ex.printStackTrace()
                    false
                }
                if (vlcInstalled) {
                    try {
                        // The intent is limited to the VLC package, and setDataAndTypeAndNormalize
                        // lowercases the URI scheme and MIME type before launch.
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setPackage("org.videolan.vlc")
                        intent.setDataAndTypeAndNormalize(videoUri!!, "video/*")
                        startActivityForResult(intent, 42)
                        overridePendingTransition(R.anim.fade_out, R.anim.fade_in)
                        finish()

                    } catch (ex: ActivityNotFoundException) {
                        showInstallPlayerDialog()
                    }
                } else {
                    showInstallPlayerDialog()
                }

            } else {
                // Any mode other than mx or vlc resets through ProfileHelper and leaves this
                // activity open.
                ProfileHelper.reset()
            }
        } else {
            finish()
        }
        // Fullscreen is set after every branch, including those that already called finish().
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }

    /**
     * The PlayerPickerDialog callback is implemented empty, so a pick has no effect here.
     */
    override fun onPlayerPicked(playerType: String?, playerPackage: String?) {}

}
