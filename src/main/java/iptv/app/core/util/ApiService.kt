/*
 * A Retrofit interface: every call asks player_api.php on the base URL of the Retrofit instance,
 * with username and password as query parameters.
 */
package iptv.app.core.util

import com.google.gson.JsonObject
import com.zenvizo.xtreamproiptv.models.CategoryModel
import com.zenvizo.xtreamproiptv.models.StreamDataModel
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/** The Xtream panel's player_api.php actions that the import uses, and its account info. */
interface ApiService {
    /**
     * With no action parameter, the panel answers with account data; sign-in reads
     * user_info.exp_date from it.
     */
    @GET("player_api.php")
    fun getAccountInfo(@Query("username") username: String, @Query("password") password: String): Call<JsonObject>

    /**
     * action picks which category list comes back; the caller passes the action name.
     */
    @GET("player_api.php")
    fun getCategories(@Query("username") username: String, @Query("password") password: String,
                      @Query("action") action: String): Call<ArrayList<CategoryModel>>

    @GET("player_api.php")
    fun getStreams(@Query("username") username: String, @Query("password") password: String,
                   @Query("action") action: String): Call<ArrayList<StreamDataModel>>

    @GET("player_api.php")
    fun getSeries(@Query("username") username: String, @Query("password") password: String,
                  @Query("action") action: String): Call<ArrayList<StreamDataModel>>

    /**
     * A null vodId drops the vod_id parameter, as Retrofit leaves out null query values.
     */
    @GET("player_api.php")
    fun getVodInfo(@Query("username") username: String, @Query("password") password: String,
                   @Query("action") action: String, @Query("vod_id") vodId: String?): Call<JsonObject>
}
