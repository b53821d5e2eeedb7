/*
 * Live rows on the dashboard with their artwork, and the live player: Playback's ExoPlayer in front,
 * the ijkplayer stand-in behind it, and LivePicture's choice of surface.
 */
package com.zenvizo.xtreamproiptv.player

import android.app.Activity
import android.content.Intent
import android.graphics.SurfaceTexture
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.text.TextUtils
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import com.syreria.ott4k.android.R
import com.syreria.upgrade.CatalogUi
import com.syreria.upgrade.LivePicture
import com.zenvizo.xtreamproiptv.activities.DashboardActivity
import com.zenvizo.xtreamproiptv.models.CategoryModel
import com.zenvizo.xtreamproiptv.models.StreamDataModel
import iptv.app.core.data.UserPreferences
import iptv.app.core.database.StreamDatabaseHelper
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.idleUntil

@RunWith(RobolectricTestRunner::class)
class LiveTest {
    /**
     * Binding port 0 lets the system pick a free port; base reads it back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Paths are added from the server's handler threads, so a concurrent list is used.
     */
    private val served = CopyOnWriteArrayList<String>()
    /** Holds stream replies back until a test lets them go. */
    private val gate = CountDownLatch(1)
    private val base get() = "http://127.0.0.1:${server.address.port}"
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun serve() {
        val png = ByteArrayOutputStream().also {
            // A 6 × 4 RGB image encoded as PNG; the width of 6 is what the dashboard test waits
            // for.
            ImageIO.write(BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()
        // /logo.png is artwork, /live/... a reply no player can read, anything else is missing.
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // Stream requests wait up to ten seconds for the gate, then reply anyway.
            if (path.startsWith("/live/")) gate.await(10, TimeUnit.SECONDS)
            val body = if (path == "/logo.png") png else if (path.startsWith("/live/")) "no stream".toByteArray() else null
            // A length of -1 tells HttpServer the 404 reply has no body.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
            // Paths are added after close, so a path in served means its reply has been fully
            // sent.
            served.add(path)
        }
        server.start()
    }

    @After
    fun stop() {
        // Releases any held stream reply before stopping the server, so no handler thread stays
        // blocked.
        gate.countDown()
        server.stop(0)
    }

    /** Stores one live category with one channel, opens the dashboard and chooses the category. */
    private fun dashboard(icon: String): Pair<DashboardActivity, View> {
        // Category id 7 ties the stored channel to this category; each insert opens its own
        // helper.
        StreamDatabaseHelper(app).insertCategories(listOf(CategoryModel().apply {
            categoryId = "7"; categoryName = "Local"
        }), "live", false)
        StreamDatabaseHelper(app).insertStreams(listOf(StreamDataModel().apply {
            name = "Channel One"; streamId = "11"; categoryId = "7"; streamIcon = icon
        }), "live", false)
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        val rows = dashboard.findViewById<LinearLayout>(R.id.ll_rows)
        val name = rows.getChildAt(0).findViewById<TextView>(R.id.tv_category_name)
        assertEquals("Local", name.text.toString())
        // Category names are ellipsized at the end.
        assertEquals(TextUtils.TruncateAt.END, name.ellipsize)
        // After the click, the first row holds the channel instead of the category, and that row
        // is the one returned.
        rows.getChildAt(0).performClick()
        return dashboard to rows.getChildAt(0)
    }

    /**
     * True when the drawable was created from ic_app_logo.
     */
    private fun ImageView.isPlaceholder() = shadowOf(drawable).createdFromResId == R.drawable.ic_app_logo

    private fun player(intent: Intent) = Robolectric.buildActivity(StreamLivePlayerActivity::class.java, intent).setup()

    @Test
    fun dashboardCategoryChannelPlayer() {
        UserPreferences.prefs!!.edit().putString("url", "$base/").putString("username", "ann")
            .putString("password", "pw").apply()
        val (dashboard, row) = dashboard("$base/logo.png")
        assertEquals("Channel One", row.findViewById<TextView>(R.id.tv_title).text.toString())
        val image = row.findViewById<ImageView>(R.id.iv_image)
        // Waits until the decoded logo, 6 pixels wide, has replaced the placeholder.
        idleUntil { (image.drawable as? BitmapDrawable)?.bitmap?.width == 6 }

        row.performClick()
        val live = player(shadowOf(dashboard).nextStartedActivity).get()
        // The URL is built from the base url, username, password and stream id, with no doubled
        // slash even though the stored base ends in "/".
        assertEquals("$base/live/ann/pw/11.ts", live.url)
        // The player is a java.lang.reflect.Proxy, so every call passes through an invocation
        // handler.
        assertTrue(Proxy.isProxyClass(live.player.javaClass))
    }

    @Test
    fun failedArtworkKeepsPlaceholder() {
        val image = dashboard("$base/missing.png").second.findViewById<ImageView>(R.id.iv_image)
        idleUntil { "/missing.png" in served }
        // The sleep and idle give a failed load time to reach the view; the placeholder must still
        // be there.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(image.isPlaceholder())
    }

    @Test
    fun unreadableStreamFallsBackToIjkPlayerWithCallsReplayed() {
        val controller = player(Intent(app, StreamLivePlayerActivity::class.java).putExtra("url", "$base/live/bad.ts"))
        val live = controller.get()
        val video = live.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        (video.getChildAt(0) as TextureView).surfaceTextureListener!!
            .onSurfaceTextureAvailable(SurfaceTexture(0), 1, 1)
        // Without DRM this live player reports surface type 2; the DRM player and a plain Activity
        // report 1.
        assertEquals(2, LivePicture.surfaceType(live, 1))
        val ijk = live.ijkPlayer
        // The fallback player has no surface yet, because nothing has been passed to it.
        assertNull(ijk.surface)

        // Releasing the gate lets the "no stream" reply through, which ExoPlayer cannot read.
        gate.countDown()
        // ExoPlayer's playback thread waits on the looper clock, so the clock moves on while waiting.
        idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); ijk.playing }
        // The fallback player ends up with the same URL, the surface given earlier and a prepared
        // listener, so the earlier calls were replayed onto it.
        assertEquals("$base/live/bad.ts", ijk.dataSource)
        assertNotNull(ijk.surface)
        assertNotNull(ijk.onPreparedListener)
        controller.destroy()
        // Destroying the activity releases the fallback player.
        assertTrue(ijk.released)
    }

    @Test
    fun clarityFilterSurfaceOnlyForLivePlayerWithoutDrm() {
        val drm = player(Intent(app, StreamLivePlayerActivity::class.java).putExtra("url", "$base/live/b.ts")
            .putExtra("drm_license_url", "$base/license")).get()
        assertEquals(1, LivePicture.surfaceType(drm, 1))
        val video = drm.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        // With DRM, the first video child is a SurfaceView instead of a TextureView.
        assertTrue(video.getChildAt(0) is SurfaceView)
        assertEquals(1, LivePicture.surfaceType(Robolectric.buildActivity(Activity::class.java).setup().get(), 1))
    }

    @Test
    fun categoryLeavesMovieAndSeriesRowsUntouched() {
        for (type in listOf("movie", "series")) {
            val row = View.inflate(app, R.layout.item_live_category, null)
            val name = row.findViewById<TextView>(R.id.tv_category_name).apply { text = "News" }
            // For movie and series rows, category() leaves ellipsize unset and adds no icon.
            CatalogUi.category(name, "1", type)
            assertNull(name.ellipsize)
            assertNull(row.findViewById<ImageView>(R.id.icon).drawable)
        }
    }
}
