/*
 * Downloads the signed-in account's XMLTV guide (<server>/xmltv.php with the stored credentials)
 * and stores its programmes in the EPG table, telling how many were read as it goes.
 */
package iptv.app.core.repository

import android.util.Xml
import com.zenvizo.xtreamproiptv.activities.AppActivity
import iptv.app.core.data.UserPreferences
import iptv.app.core.database.StreamDatabaseHelper
import org.xmlpull.v1.XmlPullParser
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Reads the credentials anew on each call and stores through a new StreamDatabaseHelper, so the
 * date format is its only state.
 */
class AppRepository {
    /**
     * Parses XMLTV times of fourteen digits, a space and a zone offset; SimpleDateFormat is not
     * thread-safe, so two imports must not share one instance at once.
     */
    private val time = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)

    /** Returns the number of programmes stored; throws when the guide can't be had. */
    fun importEpg(progress: (Int) -> Unit): Int {
        val prefs = UserPreferences.prefs
        // trimEnd keeps a stored trailing slash from giving a double slash before xmltv.php.
        val server = (prefs?.getString("url", "") ?: "").trimEnd('/')
        val query = "username=" + URLEncoder.encode(prefs?.getString("username", "") ?: "", "UTF-8") +
                "&password=" + URLEncoder.encode(prefs?.getString("password", "") ?: "", "UTF-8")
        val connection = URL("$server/xmltv.php?$query").openConnection() as HttpURLConnection
        connection.connectTimeout = 15000
        connection.readTimeout = 60000
        val programmes = ArrayList<Array<Any?>>()
        try {
            // A status other than 200 throws before any parsing, so the stored guide is left as it
            // was.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("TV guide HTTP ${connection.responseCode}")
            val parser = Xml.newPullParser()
            parser.setInput(connection.inputStream, null)
            var programme: Array<Any?>? = null
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // A title or desc outside a programme is ignored, since programme is null there.
                if (parser.eventType == XmlPullParser.START_TAG) when (parser.name) {
                    "programme" -> programme = arrayOf(parser.getAttributeValue(null, "channel"),
                        time.parse(parser.getAttributeValue(null, "start"))!!.time,
                        time.parse(parser.getAttributeValue(null, "stop"))!!.time, null, null)
                    "title" -> programme?.set(3, parser.nextText())
                    "desc" -> programme?.set(4, parser.nextText())
                } else if (parser.eventType == XmlPullParser.END_TAG && parser.name == "programme" && programme != null) {
                    programmes.add(programme)
                    programme = null
                    // Reports at 1, 101, 201 and so on: one update per hundred programmes.
                    if (programmes.size % 100 == 1) progress(programmes.size)
                }
            }
        } finally {
            connection.disconnect()
        }
        // Storing starts only after the connection is closed, and goes in one replaceEpg
        // transaction.
        StreamDatabaseHelper(AppActivity.context()).replaceEpg(programmes)
        // This last call gives the exact total, which the throttled updates usually miss.
        progress(programmes.size)
        return programmes.size
    }
}
