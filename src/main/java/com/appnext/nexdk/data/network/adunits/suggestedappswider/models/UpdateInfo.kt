/*
 * Describes a zip archive by version, checksum and download URL, parsed from JSON with snake_case
 * keys.
 */
package com.appnext.nexdk.data.network.adunits.suggestedappswider.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Keep stops code shrinking from renaming the fields that Gson reads by reflection.
 */
@Keep
data class UpdateInfo(
    @SerializedName("zip_version")
    val zipVersion: String = "1.0.4",
    val md5: String = "",
    @SerializedName("zip_url")
    val zipUrl: String = ""
)
