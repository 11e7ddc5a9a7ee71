/*
 * Parses the suggested-apps configuration response into a SuggestAppsConfigResponse with one Gson
 * instance held by the companion and reused by every call. A successful status with a body is read
 * as text and mapped; a parse exception becomes an error Result whose message starts with "Parsing
 * error:". Any other status, or a success without a body, becomes an error holding the error body
 * text and the status code.
 */
package com.appnext.nexdk.utils.converters.impl

import com.appnext.nexdk.data.network.adunits.suggestedappswider.models.SuggestAppsConfigResponse
import com.appnext.nexdk.domain.model.networkmodels.ErrorMessage
import com.appnext.nexdk.domain.model.networkmodels.Result
import com.appnext.nexdk.utils.converters.interfaces.IBaseConverter
import com.google.gson.Gson
import okhttp3.ResponseBody
import retrofit2.Response

internal class SuggestedAppsResponseConverter {
    companion object : IBaseConverter<ResponseBody, SuggestAppsConfigResponse> {
        /**
         * Gson instances are thread-safe, so this single instance can serve concurrent calls.
         */
        private val gson = Gson()

        override fun convert(
            response: Response<ResponseBody>
        ): Result<SuggestAppsConfigResponse> {
            // A 2xx with a null body goes to the else branch, where an absent error body gives the
            // message "Unknown error".
            return if (response.isSuccessful && response.body() != null) {
                try {
                    val jsonString = response.body()?.string()
                    // Gson returns null for empty text, and that null is stored as the success
                    // object without raising an error.
                    val responseObject = gson.fromJson(jsonString, SuggestAppsConfigResponse::class.java)
                    Result<SuggestAppsConfigResponse>().apply {
                        successObject = responseObject
                        code = response.code()
                        headers = response.headers()
                    }
                } catch (e: Exception) {
                    // JSON parsing error
                    Result<SuggestAppsConfigResponse>().apply {
                        errorObject = ErrorMessage("Parsing error: ${e.message}")
                    }
                }
            } else {
                val errorBody = response.errorBody()?.string() ?: "Unknown error"
                Result<SuggestAppsConfigResponse>().apply {
                    errorObject = ErrorMessage(errorBody)
                    // Unlike the other converters, this failure Result keeps the status code so
                    // callers can tell HTTP errors apart; parse failures above leave code unset.
                    code = response.code()
                }
            }
        }
    }
}
