/*
 * Suspends until the repository returns its HTML, passing a null result through unchanged.
 */
package com.appnext.nexdk.domain.usercases

import com.appnext.nexdk.data.repository.SdkRepository

class FetchHTMLUseCase(private val sdkRepository: SdkRepository) {
    suspend fun execute() : String?{
        return sdkRepository.getHTML()

    }
}
