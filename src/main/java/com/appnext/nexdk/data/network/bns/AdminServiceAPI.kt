/*
 * Declares Retrofit suspend endpoints for sending reports; each returns a Response with a Void
 * body, so callers check the status instead of reading content.
 */
package com.appnext.nexdk.data.network.bns

import com.appnext.nexdk.data.network.reports.model.CrashReport
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

interface AdminServiceAPI {

    /**
     * Retrofit turns the crash report into a string for the form field data, so its string form is
     * what gets sent.
     */
    @POST("AdminService.asmx/ex")
    @FormUrlEncoded
    suspend fun sendCrashReport(
        @HeaderMap headers: Map<String, String>,
        @Field("data") data: CrashReport
    ): Response<Void>

    /**
     * A report whose data travels in the URL's query.
     */
    @GET
    suspend fun report(@Url url: String): Response<Void>

    /**
     * Sends aid and bids as query parameters on a relative path, along with the headers the caller
     * supplies.
     */
    @GET("AdminService.asmx/bns")
    suspend fun sendBns(
        @HeaderMap headers: Map<String, String>,
        @Query("aid") aid: String,
        @Query("bids") bids: String
    ): Response<Void>
}
