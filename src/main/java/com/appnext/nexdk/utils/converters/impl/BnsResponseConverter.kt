/*
 * Maps the bns call's body-less Retrofit response into a Result through the companion, which
 * implements IBaseConverter. Success stores true plus status code and headers; failure stores the
 * error body as an ErrorMessage.
 */
package com.appnext.nexdk.utils.converters.impl

import com.appnext.nexdk.domain.model.networkmodels.ErrorMessage
import com.appnext.nexdk.domain.model.networkmodels.Result
import com.appnext.nexdk.utils.converters.interfaces.IBaseConverter
import retrofit2.Response

internal class BnsResponseConverter {
    companion object : IBaseConverter<Void, Boolean> {
        override fun convert(response: Response<Void>): Result<Boolean> {
            return if (response.isSuccessful) {
                val result = Result<Boolean>()
                result.successObject = true
                result.code = response.code()
                result.headers = response.headers()
                result
            } else {
                val res = Result<Boolean>()
                // Code and headers stay unset on failure, an absent error body gives an empty
                // message, and reading the body consumes it.
                res.errorObject = ErrorMessage(response.errorBody()?.string() ?: "")
                res
            }
        }
    }
}
