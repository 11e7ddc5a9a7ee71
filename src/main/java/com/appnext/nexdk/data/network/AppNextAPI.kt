/*
 * Retrofit service with two GET calls. getOffers sends caller-supplied headers, plus placement,
 * device and targeting values as query parameters, to OfferSdkApi.aspx resolved against the
 * Retrofit base URL. It returns the raw response body. get fetches an absolute URL and has no
 * return value, so any body is discarded.
 */
package com.appnext.nexdk.data.network

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Query
import retrofit2.http.Url

interface AppNextAPI {

    /**
     * An omitted argument sends its default. Retrofit skips null query values, so cat, lockcat,
     * sp, sk and the gender or category counts go out only when set. auid's default is non-null,
     * so it is always sent.
     */
    @GET("OfferSdkApi.aspx")
    suspend fun getOffers(
        @HeaderMap headers: Map<String, String>,
        @Query("zip_version") htmlVersion: String = "1.0.0",
        @Query("id") id: String = "YOUR_PLACEMENT_ID",
        @Query("tid") tid: String = "OOBE_API",
        @Query("vid") vid: String = "2.7.0.473",
        @Query("cat") cat: String? = null,
        @Query("lockcat") lockcat : String? = null,
        @Query("sp") sp: String? = null,
        @Query("sk") sk: String? = null,
        @Query("did") did: String = "00000000-0000-0000-0000-000000000000",
        @Query("devn") devn: String = "android 33 Google sdk_gphone64_arm64",
        @Query("dosv") dosv: Int = 33,
        @Query("dct") dct: Int = 3,
        @Query("lang") lang: String = "en",
        @Query("dcc") dcc: String = "310_260",
        @Query("packageId") packageId: String = "com.example.sampleapp",
        @Query("gms") genMaleCount: String? = null,
        @Query("gfs") genFemaleCount: String? = null,
        @Query("g_cnt") genAppCount: String? = null,
        @Query("mcn") genTopCategories: String? = null,
        @Query("auid") auid: String? = ""
    ): Response<ResponseBody>?

    @GET
    suspend fun get(@Url url: String)
}
