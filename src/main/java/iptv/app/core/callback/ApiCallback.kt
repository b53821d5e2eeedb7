package iptv.app.core.callback

import com.zenvizo.xtreamproiptv.models.CategoryModel
import com.zenvizo.xtreamproiptv.models.StreamDataModel

/** Receives the replies of the catalogue requests by their action name. */
interface ApiCallback {
    fun onCategoriesLoaded(list: ArrayList<CategoryModel>?, type: String)
    fun onStreamsLoaded(list: ArrayList<StreamDataModel>?, type: String)
    /** A request failed or brought nothing. */
    fun onStepComplete(type: String)
}
