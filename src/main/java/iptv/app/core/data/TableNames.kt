/*
 * The stream table of each content type.
 */
package iptv.app.core.data

object TableNames {
    fun tableNameFor(type: String): String = when (type) {
        "movie" -> "table_movie"
        "series" -> "table_series"
        "live" -> "table_live"
        else -> "table_back_drop"
    }
}
