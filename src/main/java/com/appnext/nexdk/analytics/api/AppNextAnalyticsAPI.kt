/*
 * Declares the Retrofit call that posts one analytics event as a URL-encoded form, to a URL and
 * with headers the caller supplies per call.
 */
package com.appnext.nexdk.analytics.api

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Url

interface AppNextAnalyticsAPI {

    /**
     * One analytics event as form fields; only the status is read.
     */
    @POST
    @FormUrlEncoded
    suspend fun sendAnalyticsEvent(
        @Url url: String,
        @HeaderMap headers: Map<String, String>,
        @Field("pid") pid: String,
        @Field("events") events: String,
        @Field("did") did: String,
        @Field("time") time: String,
        @Field("answer") answer: String,
        @Field("action") action: String,
        @Field("tid") tid: String,
        @Field("operator") operator: String,
        @Field("osid") osid: String,
        @Field("brand") brand: String,
        @Field("model") model: String,
        @Field("v_code") v_code: String,
        @Field("is_test") is_test: Boolean,
        @Field("session_id") session_id: String,
        @Field("failure_reason") failure_reason: String,
        @Field("event_counter") event_counter: Int,
        @Field("vid") vid: String,
        @Field("zid") zid: String,
        @Field("auid") auid: String,
        @Field("layoutId") layoutId: String,
        @Field("tidModule") tidModule: String,
        @Field("placementId") placementId: String
    ): Response<Void>
}
