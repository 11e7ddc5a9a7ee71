/*
 * Runs the update sequence in the background and returns at once without waiting. After confirming
 * the SDK is initialized, it launches an IO coroutine that asks Checker for a decision. When the
 * decision, url and version are all present, it downloads and extracts the zip, then records that
 * version as last downloaded. Failures are logged, counted as a zip download failure event, and
 * sent as a crash report on the manager's own scope.
 */
package com.appnext.nexdk.update

import android.content.Context
import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.analytics.managers.impl.AnalyticsManager
import com.appnext.nexdk.analytics.models.AnalyticsEventType
import com.appnext.nexdk.analytics.models.AnalyticsEvents
import com.appnext.nexdk.data.network.adunits.suggestedappswider.models.UpdateInfo
import com.appnext.nexdk.data.network.reports.model.CrashReport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class UpdateManager(private val context: Context) {
    private val checker = Checker(context)

    /**
     * With SupervisorJob, one failed crash-report launch does not cancel later ones; this scope is
     * used only for those reports.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val webAppDownloader = WebAppDownload(context)

    fun checkAndUpdate() {
        if(!AppnextSDK.getInstance().isInitialized()){
            AppLogger.e("Appnext","SDK not Initilized checkAndUpdate")
            return
        }
        kotlinx.coroutines.GlobalScope.launch(Dispatchers.IO) {

            try {
                AppLogger.i("UPDATE_SEQUENCE", "---------START------------ Starting Update sequence")
                checker.checkForUpdate().also {
                    val updateInfo: UpdateInfo? = it.updateInfo
                    val webAppUrl = updateInfo?.zipUrl
                    val zipVersion = updateInfo?.zipVersion
                    // Url and version are checked again even when shouldUpdate is true, because
                    // these UpdateInfo fields may be null or blank.
                    if (it.shouldUpdate && updateInfo != null && !webAppUrl.isNullOrBlank() && !zipVersion.isNullOrBlank())  {
                        webAppDownloader.downloadAndExtract(
                            webAppUrl,
                            zipVersion,context,
                            updateInfo.md5)

                        AppLogger.i("UPDATE_SEQUENCE", "---------FINISHED------------ Updating as last downloaded version")

                        // The version is stored only after downloadAndExtract returns. If that
                        // call throws, the catch runs instead and the old version stays, so the
                        // next check still treats this zip as new.
                        ZipVersionManager(context).lastDownloadedZipVersion = zipVersion
                    } else {
                        AppLogger.i("UPDATE_SEQUENCE","one of the parameters is null or blank $it")
                        return@launch
                    }
                }
            } catch (e: Exception) {
                AppLogger.i("UPDATE_SEQUENCE", "---------MANAGER------------ error  "+ e.message)
                // Any exception raised in the try block is counted as ZIP_DOWNLOAD_FAILURE,
                // whichever step threw it.
                AnalyticsManager.reportEvent(context, AnalyticsEvents.ZIP_DOWNLOAD_FAILURE, action = AnalyticsEventType.action.toString())
                scope.launch {
                    val report = CrashReport(
                        exception = e.message.toString(),
                        apiCall = "checkAndUpdate",
                    )
                    com.appnext.nexdk.data.repository.sendReport(report)
                }
                e.printStackTrace()
            }
        }
    }
}
