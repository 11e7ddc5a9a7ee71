/*
 * Builds a Retrofit instance over an OkHttp client whose interceptors run in the order they are
 * added. First the request may be redirected to another backend, then the User-Agent is set to the
 * SDK's value, and last the logging interceptor sees the final request. The backend override is
 * read once for each createRetrofitInstance call, so setting the system property later affects
 * only instances built after that.
 */
package com.appnext.nexdk.data.network

import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.BuildConfig
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

internal class RetrofitClient {

    fun createRetrofitInstance(baseUrl: String = "https://global.sdk.example/"): Retrofit {
        val loggingInterceptor = HttpLoggingInterceptor()
        // BODY logs headers and full bodies of requests and responses, so full logging is limited
        // to builds where SHOW_LOGS is true.
        loggingInterceptor.level = if (BuildConfig.SHOW_LOGS) {
            HttpLoggingInterceptor.Level.BODY
        } else {
            HttpLoggingInterceptor.Level.NONE
        }

        val uaInterceptor: Interceptor = object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val originalRequest: Request = chain.request()
                // header() replaces any existing User-Agent instead of adding a second one, and
                // method and body are carried over unchanged.
                val requestWithUserAgent: Request = originalRequest.newBuilder()
                    .header("User-Agent", AppnextSDK.getInstance().userAgent)
                    .method(originalRequest.method, originalRequest.body)
                    .build()
                return chain.proceed(requestWithUserAgent)
            }
        }

        // A host app (here, the tests and the example) may point the SDK's requests at another
        // backend: every request keeps its path and query but goes to this base address.
        val backend = System.getProperty(BACKEND_PROPERTY)?.toHttpUrlOrNull()
        val backendInterceptor = Interceptor { chain ->
            val url = chain.request().url
            // Only scheme, host and port are swapped, so a request keeps its path and query, and
            // any path in the property is ignored. A value that does not parse yields null and
            // leaves requests untouched.
            chain.proceed(if (backend == null) chain.request() else chain.request().newBuilder()
                .url(url.newBuilder().scheme(backend.scheme).host(backend.host).port(backend.port).build()).build())
        }

        val client: OkHttpClient =
            OkHttpClient.Builder()
                .addInterceptor(backendInterceptor)
                .addInterceptor(uaInterceptor)
                .addInterceptor(loggingInterceptor)
                .build()

        // Retrofit rejects a baseUrl that does not end in a slash. The default ends in one, so
        // relative paths such as OfferSdkApi.aspx resolve under it.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .build()
    }

    companion object {
        const val BACKEND_PROPERTY = "sdk.backend.url"
    }
}
