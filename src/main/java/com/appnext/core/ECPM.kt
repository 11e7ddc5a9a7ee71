/*
 * The eCPM values plus banner, campaign and package fields getECPM reports.
 */
package com.appnext.core

import androidx.annotation.Keep

@Keep
data class ECPM(
    val ecpm: Float,
    val deviceEcpm: Float,
    val bannerId: String,
    val packages: String,
    val packageName: String,
    val campaignId: String,
    val categories: String
)
