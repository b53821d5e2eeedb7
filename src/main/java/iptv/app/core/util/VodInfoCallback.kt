package iptv.app.core.util

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.zenvizo.xtreamproiptv.models.StreamDataModel
import iptv.app.core.callback.ApiCallback
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Copies backdrop_path, plot and cast from the reply's info onto the movie and hands it on as a
 * one-element list; a failed reply, or one without info, goes to onStepComplete.
 */
class VodInfoCallback(private val model: StreamDataModel, private val callback: ApiCallback,
                      private val type: String) : Callback<JsonObject> {
    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
        val info = response.body()?.get("info")
        if (!response.isSuccessful || info == null || !info.isJsonObject) {
            callback.onStepComplete(type)
            return
        }
        val fields = info.asJsonObject
        val backdrop = fields.get("backdrop_path")
        model.backdropPath = when {
            backdrop == null || backdrop.isJsonNull -> null
            backdrop.isJsonArray -> backdrop.asJsonArray.mapTo(ArrayList()) { it.asString }
            else -> arrayListOf(backdrop.asString)
        }
        model.plot = fields.text("plot")
        model.cast = fields.text("cast")
        callback.onStreamsLoaded(arrayListOf(model), type)
    }

    override fun onFailure(call: Call<JsonObject>, t: Throwable) = callback.onStepComplete(type)

    private fun JsonObject.text(name: String): String? = get(name)?.takeUnless(JsonElement::isJsonNull)?.asString
}
