/*
 * Checks that the manifest's launcher intent resolves to M3uLoginActivity, that this screen builds
 * with its name and URL fields and becomes AppActivity.current(), and that EnterActivity shows its
 * name field.
 */
package com.zenvizo.xtreamproiptv.activities

import android.app.Activity
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import com.syreria.ott4k.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherFromManifestShowsLoginForm() {
        val app = RuntimeEnvironment.getApplication() as AppActivity
        // The launch intent is resolved through the manifest, so this assertion fails if the
        // launcher entry points anywhere else.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(M3uLoginActivity::class.java.name, launch.component!!.className)
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch)
            .setup().get()
        assertNotNull(activity.findViewById<EditText>(R.id.et_name))
        assertNotNull(activity.findViewById<EditText>(R.id.et_p3))
        assertEquals(activity, AppActivity.current())
    }

    @Test
    fun enterActivityOpens() {
        val activity = Robolectric.buildActivity(EnterActivity::class.java).setup().get()
        assertTrue(activity.findViewById<EditText>(R.id.et_name).isShown)
    }
}
