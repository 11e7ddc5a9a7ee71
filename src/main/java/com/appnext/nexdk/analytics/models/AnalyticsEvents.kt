/*
 * Holds constant string ids for three failure events: zip download, ad web view rendering and
 * checksum mismatch.
 */
package com.appnext.nexdk.analytics.models

object AnalyticsEvents {

    const val ZIP_DOWNLOAD_FAILURE: String = "zip_download_failure"
    const val AD_WEBVIEW_RENDERING_FAILURE: String = "ad_webview_rendering_failure"
    const val INVALID_CHECKSUM: String = "invalid_checksum"
}
