/*
 * Turns the analytics call's body-less Retrofit response into the shared Result type through a
 * companion object implementing IBaseConverter, so callers use the class name with no instance. A
 * successful status gives success true with status code and headers; any other status carries only
 * the error body text.
 */
package com.appnext.nexdk.utils.converters.impl

import com.appnext.nexdk.domain.model.networkmodels.ErrorMessage
import com.appnext.nexdk.domain.model.networkmodels.Result
import com.appnext.nexdk.utils.converters.interfaces.IBaseConverter
import retrofit2.Response

internal class AnalyticsResponseConverter {
    companion object : IBaseConverter<Void, Boolean> {
        override fun convert(response: Response<Void>): Result<Boolean> {
            return if (response.isSuccessful) {
                val result = Result<Boolean>()
                result.successObject = true
                result.code = response.code()
                result.headers = response.headers()
                result
            } else {
                Result<Boolean>().apply { errorObject = ErrorMessage(response.errorBody()?.string() ?: "") }
            }
        }
    }
}
