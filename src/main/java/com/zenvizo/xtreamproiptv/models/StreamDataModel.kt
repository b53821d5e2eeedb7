/*
 * A movie, series or live channel as the Xtream panel sends it; url is set for playlist entries,
 * which carry their own stream address.
 */
package com.zenvizo.xtreamproiptv.models

import com.google.gson.annotations.SerializedName

class StreamDataModel {
    @SerializedName("num") var num: String? = null
    @SerializedName("name") var name: String? = null
    @SerializedName("stream_id") var streamId: String? = null
    @SerializedName("series_id") var seriesId: String? = null
    @SerializedName("stream_icon") var streamIcon: String? = null
    @SerializedName("cover") var cover: String? = null
    @SerializedName("category_id") var categoryId: String? = null
    @SerializedName("container_extension") var containerExtension: String? = null
    @SerializedName("epg_channel_id") var epgChannelId: String? = null
    @SerializedName("backdrop_path") var backdropPath: ArrayList<String>? = null
    @SerializedName("plot") var plot: String? = null
    @SerializedName("cast") var cast: String? = null
    var url: String? = null
}
