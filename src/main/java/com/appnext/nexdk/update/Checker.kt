/*
 * Decides whether a newer web app zip should be fetched. It asks the SDK repository for update
 * info and approves only when the reported zip version is newer than both the last downloaded
 * version and the built-in one. Every refusal, failure or uninitialized SDK yields shouldUpdate
 * false with null info.
 */
package com.appnext.nexdk.update

import android.content.Context
import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.data.network.adunits.suggestedappswider.models.UpdateInfo
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.data.repository.sendReport

/**
 * Utils class to perform checking for version
 */
class Checker(val context: Context) {
    /**
     * updateInfo is non-null only when shouldUpdate is true.
     */
    data class Result(val shouldUpdate: Boolean, val updateInfo: UpdateInfo?)

    /**
     * Supplies the last downloaded zip version that checkForUpdate compares against.
     */
    private val zipVersionManager = ZipVersionManager(context)


    suspend fun checkForUpdate(
    ): Result {

        if(!AppnextSDK.getInstance().isInitialized()){
            AppLogger.e("Appnext","SDK not Initilized checkForUpdate")
            return Result(false,null)
        }
        try {

            AppLogger.i("UPDATE_SEQUENCE", "---------Check------------ Checking for updates")
            val repository = AppnextSDK.getInstance().sdkRepository

            val updateInfo = repository.getUpdateInfo()

            val downloadedWebAppVersion = updateInfo.zipVersion

            // A null version short-circuits before any comparison. A version newer than the last
            // download but not newer than HARD_CODED_VERSION fails the third test and falls
            // through to false.
            if (downloadedWebAppVersion != null && ZipVersionManager.isNewVersion(downloadedWebAppVersion, zipVersionManager.lastDownloadedZipVersion) && ZipVersionManager.isNewVersion(downloadedWebAppVersion, ZipVersionManager.HARD_CODED_VERSION)) {
                AppLogger.i("UPDATE_SEQUENCE", "---------Check------------ shouldUpdate:"+true+" versionCode:"+downloadedWebAppVersion+" lastVersionCode:"+zipVersionManager.lastDownloadedZipVersion)

                return Result(true, updateInfo)
            }
            AppLogger.i("UPDATE_SEQUENCE", "---------Check------------ shouldUpdate:"+false+" versionCode:"+downloadedWebAppVersion+" lastVersionCode:"+zipVersionManager.lastDownloadedZipVersion)

        } catch (e: Exception) {
            AppLogger.i("UPDATE_SEQUENCE", "---------Check------------ error while checking for updates "+ e.message)
            // A failed repository call is reported and then swallowed, so callers see it the same
            // as no update.
            val report = CrashReport(
                exception = e.message.toString(),
                apiCall = "checkForUpdate",
            )
            sendReport(report)
        }

        return Result(false, null)
    }
}
