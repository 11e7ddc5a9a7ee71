/*
 * Holds one app record of string fields that default to empty, and @Keep guards it against code
 * shrinking.
 */
package com.appnext.nexdk.domain.model

import androidx.annotation.Keep

@Keep
data class LightApp(
    val androidPackage: String = "",
    val campaignGoal: String = "",
    val bannerId: String = "",
    val ecpm: String = "",
    val market_url: String = "",
    val campaignId: String = "",
    val categories: String = "",
    val revenueType: String = ""
) {
    /**
     * Prints only the goal and the package, leaving out the other six fields.
     */
    override fun toString(): String {
        return "{campaignGoal = $campaignGoal pkgName = ${androidPackage}}"
    }
}
