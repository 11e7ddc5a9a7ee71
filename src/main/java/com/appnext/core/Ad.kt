package com.appnext.core

import com.appnext.nexdk.domain.model.AdUnitType

/**
 * The request parameters of one ad unit load. The signature is what decides whether a cached
 * response may serve the request: it is built from the request parameters only.
 */
interface Ad {
    val VID: String
    val TID: String
    val AUID: String
    val placementID: String
    val categories: String?
    val specificCategories: String?
    val sp: String?
    val sk: String
    val adUnitType: AdUnitType

    /**
     * Empty when the ad carries no request parameters.
     */
    fun signature(): String =
        if (containsParams()) listOf(categories, specificCategories, sp, sk).joinToString("|") { it.orEmpty() } else ""

    fun containsParams(): Boolean =
        listOf(categories, specificCategories, sp, sk).any { !it.isNullOrEmpty() }

    /**
     * The stored signature is the one of the last load that was saved; a cached response serves
     * only the same request.
     */
    fun shouldGetCache(params: String): Boolean = params == signature()
}
