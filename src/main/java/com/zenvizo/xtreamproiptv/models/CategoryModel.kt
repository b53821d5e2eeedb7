/*
 * A catalogue category as the Xtream panel sends it.
 */
package com.zenvizo.xtreamproiptv.models

import com.google.gson.annotations.SerializedName

class CategoryModel {
    @SerializedName("category_id") var categoryId: String? = null
    @SerializedName("category_name") var categoryName: String? = null
    @SerializedName("parent_id") var parentId: String? = null
}
