/*
 * A Retrofit callback that links one category request to ApiCallback, tagged with its action name
 * so that replies can be told apart.
 */
package iptv.app.core.util

import com.zenvizo.xtreamproiptv.models.CategoryModel
import iptv.app.core.callback.ApiCallback
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Hands a category list to onCategoriesLoaded, and a failed or empty reply to onStepComplete. */
class CategoriesCallback(private val callback: ApiCallback, private val type: String) : Callback<ArrayList<CategoryModel>> {
    override fun onResponse(call: Call<ArrayList<CategoryModel>>, response: Response<ArrayList<CategoryModel>>) {
        val list = response.body()
        // A 2xx reply with an empty or null list counts the same as an error status, so the caller
        // moves on either way.
        if (response.isSuccessful && !list.isNullOrEmpty()) callback.onCategoriesLoaded(list, type)
        else callback.onStepComplete(type)
    }

    /**
     * Network and parse failures take the same onStepComplete path.
     */
    override fun onFailure(call: Call<ArrayList<CategoryModel>>, t: Throwable) = callback.onStepComplete(type)
}
