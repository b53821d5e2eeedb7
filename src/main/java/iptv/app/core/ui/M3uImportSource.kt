/*
 * Downloads the stored playlist link (m3u_url) and stores it: each #EXTINF entry (tvg-id,
 * tvg-name, tvg-logo, group-title, then the stream URL line) becomes a stream of its section,
 * chosen by the URL's /movie/ or /series/ path (else live), and each group a category of that
 * section. Answers false on any failure, since the subscriber has no error handler.
 */
package iptv.app.core.ui

import com.zenvizo.xtreamproiptv.activities.ImportM3uActivity
import com.zenvizo.xtreamproiptv.models.CategoryModel
import com.zenvizo.xtreamproiptv.models.StreamDataModel
import iptv.app.core.data.UserPreferences
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable

class M3uImportSource(private val activity: ImportM3uActivity) : Callable<Boolean> {
    private val attribute = Regex("([\\w-]+)=\"([^\"]*)\"")

    override fun call(): Boolean = try {
        val connection = URL(UserPreferences.prefs?.getString("m3u_url", "")).openConnection() as HttpURLConnection
        connection.connectTimeout = 15000
        connection.readTimeout = 30000
        val lines = try {
            connection.inputStream.bufferedReader().readLines()
        } finally {
            connection.disconnect()
        }
        val streams = LinkedHashMap<String, ArrayList<StreamDataModel>>()
        val groups = LinkedHashMap<String, LinkedHashMap<String, CategoryModel>>()
        var entry: Map<String, String>? = null
        var title = ""
        for (raw in lines) {
            val line = raw.trim()
            if (line.startsWith("#EXTINF")) {
                entry = attribute.findAll(line).associate { it.groupValues[1] to it.groupValues[2] }
                title = line.substringAfterLast(",", "").trim()
            } else if (entry != null && line.isNotEmpty() && !line.startsWith("#")) {
                val section = when {
                    line.contains("/movie/") -> "movie"
                    line.contains("/series/") -> "series"
                    else -> "live"
                }
                val categories = groups.getOrPut(section) { LinkedHashMap() }
                val group = entry["group-title"] ?: ""
                val category = categories.getOrPut(group) {
                    CategoryModel().apply { categoryId = (categories.size + 1).toString(); categoryName = group }
                }
                streams.getOrPut(section) { ArrayList() }.add(StreamDataModel().apply {
                    name = entry!!["tvg-name"]?.takeIf { it.isNotEmpty() } ?: title
                    streamId = line.substringAfterLast('/').substringBefore('.')
                    streamIcon = entry!!["tvg-logo"]
                    epgChannelId = entry!!["tvg-id"]
                    categoryId = category.categoryId
                    url = line
                })
                entry = null
            }
        }
        for ((section, list) in streams) {
            // A disposed import (the screen was destroyed) interrupts this thread: store no more.
            if (Thread.interrupted()) throw InterruptedException()
            activity.onStatusUpdate(section)
            activity.streamDatabase.insertCategories(ArrayList(groups[section]!!.values), section, false)
            activity.streamDatabase.insertStreams(list, section, false)
        }
        streams.isNotEmpty()
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}
