/*
 * Converts a raw Retrofit body into a Result holding the body text, with the companion object
 * serving as the IBaseConverter so callers need no instance. Successful statuses keep code and
 * headers alongside the text; failures keep only the error body as an ErrorMessage.
 */
package com.appnext.nexdk.utils.converters.impl

import com.appnext.nexdk.domain.model.networkmodels.ErrorMessage
import com.appnext.nexdk.domain.model.networkmodels.Result
import com.appnext.nexdk.utils.converters.interfaces.IBaseConverter
import okhttp3.ResponseBody
import retrofit2.Response

internal class ResponseConverter {
    companion object : IBaseConverter<ResponseBody, String> {
        override fun convert(response: Response<ResponseBody>): Result<String> {
            return if (response.isSuccessful) {
                val result = Result<String>()
                // A success with no body yields an empty string instead of null; string() reads
                // the whole body into memory and consumes it.
                result.successObject = response.body()?.string() ?: ""
                result.code = response.code()
                result.headers = response.headers()
                result
            } else {
                val result = Result<String>()
                result.errorObject = ErrorMessage(response.errorBody()?.string() ?: "")
                result
            }
        }
    }
}
