package com.appnext.nexdk.analytics.cache.models

/**
 * One stored event with the device values it is sent with.
 */
data class AnalyticsEventPayload(
    val packageId: String,
    val eventId: String,
    val gaid: String,
    val time: String,
    val answer: String,
    val action: String,
    val sdkType: String,
    val operator: String,
    val osVersion: String,
    val deviceBrand: String,
    val deviceModel: String,
    val sdkVersion: String,
    val debugMode: Boolean,
    val sessionId: String,
    val failureReason: String,
    val eventCounter: Int,
    val newSdkVersion: String,
    val sdkZipVersion: String,
    val layoutId: String,
    val auid: String,
    val module: String,
    val placementId: String
)
