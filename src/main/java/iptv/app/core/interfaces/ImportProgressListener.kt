package iptv.app.core.interfaces

/** Told which section ("movie", "series" or "live") an import is storing. */
interface ImportProgressListener {
    fun onStatusUpdate(type: String)
}
