/*
 * Keeps the zip version markers in a private SharedPreferences file and wipes cached SDK state
 * when the stored SDK version is missing or older than the one written here. checkIfNewSDK uses
 * isNewVersion to decide whether clearCache runs, and clearCache resets these preferences, the
 * repository cache and the shared prefs source before storing the new SDK version marker.
 */
package com.appnext.nexdk.update

import android.content.Context
import android.content.SharedPreferences
import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.sharedpref.SharedPrefsSource
import com.google.gson.Gson

internal class ZipVersionManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("zip_version_prefs", Context.MODE_PRIVATE)

    /**
     * Falls back to HARD_CODED_VERSION when the key was never written or after clearCache empties
     * the file.
     */
    var lastDownloadedZipVersion: String
        get() = prefs.getString(KEY_LAST_DOWNLOADED_ZIP_VERSION, HARD_CODED_VERSION) ?: ""
        set(version) = prefs.edit().putString(KEY_LAST_DOWNLOADED_ZIP_VERSION, version).apply()

    var lastWorkingZipVersion: String
        get() = prefs.getString(KEY_LAST_WORKING_ZIP_VERSION, HARD_CODED_VERSION) ?: ""
        set(version) = prefs.edit().putString(KEY_LAST_WORKING_ZIP_VERSION, version).apply()

    /**
     * Defaults to whatever lastWorkingZipVersion returns at read time, so it follows that value
     * until set explicitly.
     */
    var htmlReturnVersion: String
        get() = prefs.getString(KEY_HTML_RETURN_VERSION, lastWorkingZipVersion) ?: ""
        set(version) = prefs.edit().putString(KEY_HTML_RETURN_VERSION, version).apply()

    private suspend fun clearCache(context: Context) {
        // Clearing has to come before the marker write at the end, or the marker would be wiped
        // too; commit persists synchronously.
        prefs.edit().clear().commit()

        AppnextSDK.getInstance().sdkRepository.clearCacheForNewSDKVersion()

        val sharedPrefsSource = SharedPrefsSource(context, Gson())
        sharedPrefsSource.clearForNewSDK()

        // Written last, so if an earlier step throws the marker stays absent and the next
        // checkIfNewSDK clears again.
        prefs.edit().putString(KEY_SDK_VERSION, "3.0.0.14").commit()
    }

    suspend fun checkIfNewSDK(context: Context) {
        try {
            AppLogger.d("SDK_NEW_VERSION_CHECK", "checkIfNewSDK")

            val lastKnownVersion = prefs.getString(KEY_SDK_VERSION, "") ?: ""
            AppLogger.d("SDK_NEW_VERSION_CHECK", "lastKnownVersion = $lastKnownVersion")

            when {
                lastKnownVersion.isEmpty() -> {
                    AppLogger.d("SDK_NEW_VERSION_CHECK", "clear history no past version")
                    clearCache(context)
                }

                // Nothing is cleared when the stored version is equal to or newer than this one.
                !isNewVersion("3.0.0.14", lastKnownVersion) ->
                    AppLogger.d("SDK_NEW_VERSION_CHECK", "checkIfNewSDK no need to do nothing")

                else -> {
                    AppLogger.d("SDK_NEW_VERSION_CHECK", "clear history new version bigger then old version")
                    clearCache(context)
                }
            }
        } catch (t: Throwable) {
            // Any Throwable is only logged, so callers never see a failed check.
            AppLogger.d("SDK_NEW_VERSION_CHECK", "checkIfNewSDK crash = ${t.message}")
        }
    }
    companion object {
        private const val KEY_LAST_DOWNLOADED_ZIP_VERSION = "last_downloaded_zip_version"
        const val HARD_CODED_VERSION = "1.0.79"
        private const val KEY_LAST_WORKING_ZIP_VERSION = "last_working_zip_version"
        private const val KEY_HTML_RETURN_VERSION = "key_html_return_version"
        private const val KEY_SDK_VERSION = "key_sdk_version"

        /**
         * Compares versionToCheck against currentVersion.
         * Expects versions in the format "1.0.79".
         * Returns true if versionToCheck is greater than currentVersion.
         */
        fun isNewVersion(versionToCheck: String, currentVersion: String): Boolean {
            val toCheckParts = versionToCheck.split(".")
            val currentParts = currentVersion.split(".")
            val length = maxOf(toCheckParts.size, currentParts.size)
            for (i in 0 until length) {
                // Parts compare as numbers, and missing or non-numeric parts count as 0: "1.0.79"
                // against "1.0.8" gives 79 > 8, so true, while "1.0" against "1.0.0" is equal, so
                // false.
                val toCheck = toCheckParts.getOrNull(i)?.toIntOrNull() ?: 0
                val currentCheck = currentParts.getOrNull(i)?.toIntOrNull() ?: 0
                if (toCheck > currentCheck) return true
                if (toCheck < currentCheck) return false
            }
            return false // Versions are equal
        }
    }
}
