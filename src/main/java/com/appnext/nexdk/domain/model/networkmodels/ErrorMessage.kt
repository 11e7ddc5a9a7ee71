/*
 * Carries an optional error text for a failed network result.
 */
package com.appnext.nexdk.domain.model.networkmodels

data class ErrorMessage(
        var error: String? = null)
