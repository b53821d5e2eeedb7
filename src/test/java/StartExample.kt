/*
 * The README's start command: Robolectric is the host. Starts the stand-in panel with a small
 * catalogue, points the stored server at it, launches the launcher activity from the manifest the
 * way Android would, and prints what the screen shows.
 */
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import iptv.app.core.data.UserPreferences
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.PanelServer

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val panel = PanelServer("""{"categories":[{"category_id":"1","category_name":"News","type":"live"}],
            "streams":[{"stream_id":1,"name":"News 24","category_id":"1","type":"live"}]}""", "demo", "demo")
        panel.start(0)
        try {
            UserPreferences.prefs!!.edit().putString("url", panel.url()).apply()
            val app = RuntimeEnvironment.getApplication()
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch)
                .setup().get()
            println("Panel: ${panel.url()}")
            println("Screen: ${activity.javaClass.simpleName}")
            show(activity.window.decorView, "  ")
        } finally {
            panel.stop()
        }
    }

    private fun show(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val name = if (view.id > 0) view.resources.getResourceEntryName(view.id) else ""
        if (view is TextView) println("$indent${view.javaClass.simpleName} $name \"${view.text}\" ${view.hint ?: ""}".trimEnd())
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), indent)
    }
}
