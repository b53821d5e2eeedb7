package iptv.app.core.util

import iptv.app.core.callback.ApiCallback

/** The series list arrives as streams. */
class SeriesInfoCallback(callback: ApiCallback, type: String) : StreamsCallback(callback, type)
