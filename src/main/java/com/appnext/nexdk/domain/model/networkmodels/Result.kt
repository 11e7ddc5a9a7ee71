/*
 * Wraps a network call's parsed body or error, its status code and its headers.
 */
package com.appnext.nexdk.domain.model.networkmodels

import okhttp3.Headers

data class Result<T>(
        var successObject: T? = null,
        var errorObject: ErrorMessage? = null,
        var code: Int? = null,
        var headers: Headers? = null,
        var isFromNetwork : Boolean = false
) {
    /**
     * True whenever successObject is set, even if errorObject or code also report an error.
     */
    val isSuccessful: Boolean
        get() = successObject != null
}
