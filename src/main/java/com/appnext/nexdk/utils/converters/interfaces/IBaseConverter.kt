package com.appnext.nexdk.utils.converters.interfaces

import com.appnext.nexdk.domain.model.networkmodels.Result
import retrofit2.Response

/**
 * An interface for all converters
 */
interface IBaseConverter<T, K> {
    /**
     * Converts a Retrofit response carrying T into a Result of K.
     */
    fun convert(response: Response<T>): Result<K>
}
