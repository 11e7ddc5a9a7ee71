/*
 * Wraps a list of cached native ads, which is empty when none are given.
 */
package com.appnext.nexdk.domain.model

data class NativeAppCacheResponse(
    val apps: List<NativeAdsCache> = emptyList()
)
