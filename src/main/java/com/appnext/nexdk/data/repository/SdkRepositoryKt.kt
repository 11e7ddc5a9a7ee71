/*
 * Sends a CrashReport through the SDK repository on the IO dispatcher, or only logs and returns if
 * the SDK is not initialized. Any Throwable is logged and swallowed, so callers never see a
 * failure.
 */
@file:JvmName("SdkRepositoryKt")

package com.appnext.nexdk.data.repository

import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.data.network.reports.model.CrashReport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CrashReport.sendReport() {
	try {
		if (!AppnextSDK.getInstance().isInitialized()) {
			AppLogger.e("AdSdk", "SDK not Initilized sendReport")
			return
		}

		withContext(Dispatchers.IO) {
			try {
				AppnextSDK.getInstance().sdkRepository.sendCrashReport(this@sendReport)
			} catch (e: Throwable) {
				AppLogger.e("AdSdk", "Crash Report Failed")
			}
		}
	} catch (e: Throwable) {
		AppLogger.e("AdSdk", "Crash Report Failed")
	}
}

/**
 * Lets callers pass the report as an argument instead of calling the extension on it.
 */
@JvmName("sendCrashReport")
suspend fun sendReport(report: CrashReport) = report.sendReport()
