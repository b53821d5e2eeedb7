/*
 * Adapts a Retrofit stream-list call to ApiCallback: each reply ends in either onStreamsLoaded or
 * onStepComplete, tagged with the type given at construction.
 */
package iptv.app.core.util

import com.zenvizo.xtreamproiptv.models.StreamDataModel
import iptv.app.core.callback.ApiCallback
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Hands a stream list to onStreamsLoaded, and a failed or empty reply to onStepComplete. */
open class StreamsCallback(private val callback: ApiCallback, private val type: String) : Callback<ArrayList<StreamDataModel>> {
    override fun onResponse(call: Call<ArrayList<StreamDataModel>>, response: Response<ArrayList<StreamDataModel>>) {
        val list = response.body()
        // A null body counts as empty, so only a successful, non-empty list reaches
        // onStreamsLoaded.
        if (response.isSuccessful && !list.isNullOrEmpty()) callback.onStreamsLoaded(list, type)
        else callback.onStepComplete(type)
    }

    override fun onFailure(call: Call<ArrayList<StreamDataModel>>, t: Throwable) = callback.onStepComplete(type)
}
