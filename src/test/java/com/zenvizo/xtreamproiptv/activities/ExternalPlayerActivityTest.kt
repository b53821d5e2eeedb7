/*
 * Drives ExternalPlayerActivity under Robolectric with chosen string extras and a faked set of
 * installed packages, then checks which intent it hands off, which dialog it shows and whether it
 * finishes. install registers a package with the shadow package manager so the activity finds it
 * installed. start builds the activity with the extras and runs it through setup. Each test then
 * reads the next started intent or the latest alert dialog.
 */
package com.zenvizo.xtreamproiptv.activities

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import com.syreria.ott4k.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ExternalPlayerActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val stream = "http://localhost/live/u/p/1.m3u8"

    /**
     * Only the package name is filled in, on both PackageInfo and its ApplicationInfo, so a lookup
     * by that name finds the package.
     */
    private fun install(pkg: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg }
    })

    private fun start(vararg extras: Pair<String, String>): ExternalPlayerActivity {
        val intent = Intent(app, ExternalPlayerActivity::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        // setup() runs create, start and resume, so whatever the activity does with its extras has
        // already happened when it is returned.
        return Robolectric.buildActivity(ExternalPlayerActivity::class.java, intent).setup().get()
    }

    @Test
    fun urlOnlyOpensMxPro() {
        install("com.mxtech.videoplayer.pro")
        val activity = start("url" to stream)
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals("com.mxtech.videoplayer.pro", sent.component!!.packageName)
        assertEquals(Uri.parse(stream), sent.data)
        assertEquals("application/x-mpegURL", sent.type)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun vlcInstalledGetsView() {
        install("org.videolan.vlc")
        val activity = start("url" to stream, "player_type" to "vlc")
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("org.videolan.vlc", sent.`package`)
        assertEquals(Uri.parse(stream), sent.data)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun vlcAbsentOffersInstall() {
        // VLC is not installed, so the activity shows an alert instead of launching; the positive
        // button sends a view intent whose id query parameter names the VLC package.
        val activity = start("url" to stream, "player_type" to "vlc")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.alert_vlc_player), shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work the click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle()
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("org.videolan.vlc", store.data!!.getQueryParameter("id"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun mxAbsentOffersInstallAndCancelFinishes() {
        // With checkActivities(true), starting an intent that no activity resolves throws, so the
        // flow must reach the dialog without trying a launch.
        shadowOf(app).checkActivities(true)
        val activity = start("url" to stream)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.alert_mx_player), shadowOf(dialog).message)
        // The activity stays open while the dialog is up; only the negative button closes both.
        assertTrue(!activity.isFinishing)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(!dialog.isShowing)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun noUrlFinishesAtOnce() {
        install("com.mxtech.videoplayer.pro")
        // Without a url extra the activity finishes during setup and starts nothing, even though
        // the player is installed.
        val activity = start()
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
