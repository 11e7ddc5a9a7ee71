/*
 * Fetches a zip over HTTP, checks it against an expected MD5 hex string and unpacks it into
 * files/www/<version> in the app's private storage. downloadAndExtract drives the flow: it reads
 * the whole body into a byte array, hashes one stream over those bytes with calculateMD5, and only
 * on a match opens a second stream over the same bytes for unzip. Failures reach the caller as
 * IOExceptions, with an analytics event for a missing body or a checksum mismatch and a crash
 * report for extraction errors.
 */
package com.appnext.nexdk.update

import android.content.Context
import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.analytics.managers.impl.AnalyticsManager
import com.appnext.nexdk.analytics.models.AnalyticsEventType
import com.appnext.nexdk.analytics.models.AnalyticsEvents
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.data.repository.sendReport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

internal class WebAppDownload(val context: Context) {
    /**
     * Runs the crash reports sent from unzip; SupervisorJob keeps one failed report from
     * cancelling later ones, and launching does not delay the rethrow.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private fun unzip(zipStream: BufferedInputStream, targetDirectory: File) {
        AppLogger.i("UPDATE_SEQUENCE", "---------UNZIP------------ unzip started")
        // When the SDK is not initialized this returns without extracting or throwing, so the
        // caller carries on as if extraction succeeded.
        if (!AppnextSDK.getInstance().isInitialized) {
            AppLogger.e("Appnext", "SDK not Initilized unzip")
            return
        }
        ZipInputStream(zipStream).use { zipInputStream ->
            val buffer = ByteArray(1024)
            // Each pass of the outer loop writes one file; the inner do-while skips directory
            // entries, and a null nextEntry leaves the outer loop through the label.
            entries@ while (true) {
                try {
                    var entry: ZipEntry
                    // Directory entries are skipped; parent folders are created for each file
                    do {
                        entry = zipInputStream.nextEntry ?: break@entries
                        AppLogger.d("UNZIP_LOG", "Processing zip entry: ${entry.name}")
                    } while (entry.isDirectory)
                    val file = File(targetDirectory, entry.name)
                    // Reject entries that would resolve outside the target directory
                    if (!file.canonicalPath.startsWith(targetDirectory.canonicalPath + File.separator)) {
                        // Example: target /files/www/1.0.80 with entry "../x.js" resolves to
                        // /files/www/x.js and is rejected; the appended separator also rejects a
                        // sibling such as /files/www/1.0.801.
                        throw IOException("Zip entry outside target directory: ${entry.name}")
                    }
                    file.parentFile?.let { parentFile ->
                        if (!parentFile.isDirectory && !parentFile.mkdirs()) {
                            AppLogger.e("UNZIP_LOG", "Failed to ensure directory: ${parentFile.absolutePath}")
                            throw IOException("Failed to ensure directory: ${parentFile.absolutePath}")
                        }
                    } ?: run {
                        AppLogger.e("UNZIP_LOG", "Parent file is null for zip entry: ${entry.name}")
                    }
                    // Reads stop at the end of the current entry, so this loop copies exactly one
                    // file, overwriting any existing one.
                    FileOutputStream(file).use { fos ->
                        var len: Int
                        while (zipInputStream.read(buffer).also { len = it } != -1) {
                            fos.write(buffer, 0, len)
                        }
                    }
                } catch (e: Exception) {
                    // Every failure in the loop, including the path check above, is reported
                    // asynchronously and rethrown as a generic IOException whose message no longer
                    // carries the original cause.
                    scope.launch {
                        sendReport(CrashReport(apiCall = "unzip", exception = e.message.toString()))
                    }
                    AppLogger.i("UPDATE_SEQUENCE", "---------UNZIP------------ error : $e")
                    throw IOException("UNZIP FAILED.")
                }
            }
            AppLogger.i("UPDATE_SEQUENCE", "---------UNZIP------------ unzip finished")
        }
    }

    private fun calculateMD5(inputStream: InputStream): String {
        val md = MessageDigest.getInstance("MD5")
        val buffer = ByteArray(1024)
        var bytesRead: Int
        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
            md.update(buffer, 0, bytesRead)
        }
        val digest = md.digest()
        val bigInt = BigInteger(1, digest)
        // BigInteger with signum 1 reads the digest as unsigned, and %032x left-pads with zeros,
        // so a digest starting with a zero byte still gives 32 lowercase hex digits; expectedMD5
        // must match that exact lowercase form.
        return String.format("%032x", bigInt)
    }

    suspend fun downloadAndExtract(url: String, version: String?, context: Context, expectedMD5: String) {
        AppLogger.i("UPDATE_SEQUENCE", "---------DOWNLOAD------------ download started for zip version $version at url: $url")
        val client = OkHttpClient()
        val request = Request.Builder().url(url).build()
        client.newCall(request).execute().use { response ->
            val responseBody = response.body ?: run {
                AnalyticsManager.reportEvent(context, AnalyticsEvents.ZIP_DOWNLOAD_FAILURE, action = AnalyticsEventType.action.toString())
                throw IOException("Failed to download file: no response body.")
            }
            AppLogger.i("UPDATE_SEQUENCE", "---------DOWNLOAD------------ download finished")
            // The body is held whole in memory because the bytes are read twice, once for the hash
            // and once for extraction.
            val bytes = responseBody.bytes()
            val byteStream = ByteArrayInputStream(bytes)
            val calculatedMD5 = calculateMD5(byteStream)
            if (calculatedMD5 != expectedMD5) {
                AppLogger.i("UPDATE_SEQUENCE", "---------MD5------------ error: $calculatedMD5 != $expectedMD5")
                AnalyticsManager.reportEvent(context, AnalyticsEvents.INVALID_CHECKSUM, action = AnalyticsEventType.action.toString())
                throw IOException("MD5 checksum mismatch.")
            }
            AppLogger.i("UPDATE_SEQUENCE", "---------MD5------------ md5 comparison finished successfully")
            val wwwDir = File(context.filesDir, "www")
            // With a null version the checksum is still verified but nothing is extracted.
            version?.let {
                val zipStreamForExtraction = BufferedInputStream(ByteArrayInputStream(bytes))
                val targetDirectory = File(wwwDir, it)
                unzip(zipStreamForExtraction, targetDirectory)
            }
        }
    }

    /**
     * Overwrites fileName in the app's private files directory; Android rejects names that contain
     * a path separator.
     */
    fun writeToFile(byteStream: ByteArray, fileName: String, context: Context) {
        context.openFileOutput(fileName, Context.MODE_PRIVATE).use { outputStream ->
            outputStream.write(byteStream)
        }
    }
}
