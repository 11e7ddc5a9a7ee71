/*
 * Holds a single string constant for use across the SDK's utils package.
 */
package com.appnext.nexdk.utils

object Constants {
    const val SDK_PREFS = "SdkPrefs"
}
