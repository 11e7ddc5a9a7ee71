package com.appnext.nexdk.data.network.reports.model

/**
 * dId and sdkVersion are mutable; the other fields are fixed at construction.
 */
data class CrashReport(
    var dId: String = "",
    val apiCall: String,
    val exception: String,
    val errorMessage: String = "",
    var sdkVersion: String = "3.0.0.14"
) {
    // errorMessage is left out of the report text
    override fun toString(): String = "{did: $dId,api_Call: $apiCall,ex: $exception,ver: $sdkVersion}"
}
