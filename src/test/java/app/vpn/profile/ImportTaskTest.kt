/*
 * Drives DevcoderVPN end to end under Robolectric: each test builds a VPNModel, starts the
 * activity with it as the "model" extra, waits for the background import's Future, then checks its
 * Boolean result, the status dialog's text and the stored profiles. Sources are a temporary file,
 * a local HTTP server, or three inputs expected to fail, and every case then presses Back on the
 * dialog, which must dismiss it and finish the activity.
 */
package app.vpn.profile

import android.content.Intent
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import j.a.a.g.q_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.idleUntil
import xyz.devcoder.openvpn.DevcoderVPN
import xyz.devcoder.openvpn.VPNModel
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class ImportTaskTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A config with a remote line and auth-user-pass; the file-import test expects the host on the
     * remote line to be read from it.
     */
    private val ovpn = "client\ndev tun\nremote vpn.example.test 443 tcp\nauth-user-pass\n<ca>\nCERT\n</ca>\n"

    private fun model(type: String, config: String) = VPNModel().also {
        it.type = type; it.config = config; it.name = "Home"; it.description = "desc"
        it.username = "user"; it.password = "secret"
    }

    private fun file(text: String) = tmp.newFile().apply { writeText(text) }.path

    private fun import(model: VPNModel): DevcoderVPN {
        val intent = Intent(app, DevcoderVPN::class.java).putExtra("model", model)
        val activity = Robolectric.buildActivity(DevcoderVPN::class.java, intent).setup().get()
        // The import runs on the activity's executor, so this waits on its Future; the main looper
        // is then idled so that work posted there runs before the checks.
        idleUntil { activity.importResult.isDone }
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun assertBackLeaves(activity: DevcoderVPN) {
        activity.statusDialog.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.statusDialog.isShowing)
        assertTrue(activity.isFinishing)
    }

    // The store singleton outlives one test, so the profile is looked up by its source.
    private fun stored(name: String) = q_2.f(app).profiles.values.single { it.b == name }

    @Test
    fun fileModelIsImported() {
        val activity = import(model("file", file(ovpn)))
        assertEquals(true, activity.importResult.get())
        assertEquals("IMPORTED", activity.statusDialog.text.text.toString())
        assertBackLeaves(activity)
        val profile = stored("Home")
        // The four stored values checked here equal the model's description, username and
        // password, with the password appearing in two places.
        assertEquals(listOf("desc", "user", "secret", "secret"), listOf(profile.b0, profile.w, profile.v, profile.L))
        assertEquals("vpn.example.test", profile.host)
    }

    @Test
    fun urlModelIsDownloadedAndNamedAfterUrl() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/client.ovpn") { ex ->
            val body = ovpn.toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/client.ovpn"
            val activity = import(model("url", url))
            assertEquals(true, activity.importResult.get())
            // The URL import is found by the URL itself as its source, and carries the model's
            // username.
            assertEquals("user", stored(url).w)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun failuresShowFailedAndStoreNothing() {
        // Three failing sources: a config without the remote and certificate lines, a path that
        // does not exist, and a config string that is not a URL.
        val refused = model("file", file("client\ndev tun\n"))
        val missing = model("file", File(tmp.root, "absent.ovpn").path)
        val malformed = model("url", "not a url")
        for (m in listOf(refused, missing, malformed)) {
            val activity = import(m)
            assertEquals(false, activity.importResult.get())
            assertEquals("FAILED", activity.statusDialog.text.text.toString())
            assertBackLeaves(activity)
        }
        // None of the three failures stored a profile.
        assertTrue(q_2(app).profiles.isEmpty())
    }
}
