/*
 * Builds the Retrofit for a panel's URL, with the Gson converter and one OkHttp client shared by
 * all; replies are delivered on the main looper, as on a device.
 */
package iptv.app.core.util

import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitClient private constructor() {
    companion object {
        @JvmStatic
        val instance = RetrofitClient()
    }

    private val main = Handler(Looper.getMainLooper())
    private val client = OkHttpClient()

    fun retrofit(baseUrl: String): Retrofit = Retrofit.Builder()
        .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .callbackExecutor { main.post(it) }
        .build()
}
