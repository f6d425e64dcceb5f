/*
 * Builds the Retrofit services that talk to the app's backend. The server's address is the app's
 * server setting (R.string.server_url), which MyApplication copies into baseUrl at start. Every
 * request carries the token saved in the "Login" preferences at login.
 */
package com.example.abcgrammar.activity.network

import android.content.Context
import android.net.ConnectivityManager
import com.example.abcgrammar.application.MyApplication
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /** The server's address, ending in "/". */
    var baseUrl: String = ""

    private var retrofit: Retrofit? = null

    private val httpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = MyApplication.instance.getSharedPreferences("Login", Context.MODE_PRIVATE)
                .getString("token", "") ?: ""
            chain.proceed(chain.request().newBuilder().header("token", token).build())
        }
        .build()

    /** Rebuilt whenever the server setting changes. */
    private fun retrofit(): Retrofit {
        val current = retrofit
        if (current != null && current.baseUrl().toString() == baseUrl) return current
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .also { retrofit = it }
    }

    fun getApiService(): ApiService = retrofit().create(ApiService::class.java)

    val commentApiService: CommentApiService
        get() = retrofit().create(CommentApiService::class.java)

    fun getPhoneticService(): PhoneticService = retrofit().create(PhoneticService::class.java)

    /** A relative path becomes an absolute URL on the server; an absolute URL stays; null or blank gives null. */
    fun resolveUrl(path: String?): String? {
        if (path.isNullOrBlank()) return null
        if (path.startsWith("http://") || path.startsWith("https://")) return path
        return baseUrl.trimEnd('/') + "/" + path.trimStart('/')
    }

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo?.isConnected == true
    }
}
