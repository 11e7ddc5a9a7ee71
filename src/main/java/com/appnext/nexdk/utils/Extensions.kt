/*
 * Collects small helpers the SDK shares: headers and a user agent for gzip form-encoded requests,
 * installed-package and browser lookups, launching another app, a connectivity check, timestamp
 * and number formatting, and mapping a LightApp to an ECPM record or an ad layout type. Most
 * helpers catch their own failures and return a default such as false, an empty string or BANNER,
 * so callers get a value instead of an exception. getHeadersUrlEncoded relies on getUserAgent; the
 * helpers keep no shared state.
 */
package com.appnext.nexdk.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.webkit.WebSettings
import androidx.core.content.ContextCompat
import com.appnext.core.ECPM
import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.domain.model.LightApp
import com.appnext.suggestedappswider.SuggestedAdType
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Builds a new map on each call with three fixed headers; the user agent comes from getUserAgent,
 * which handles its own failures.
 */
internal fun Context.getHeadersUrlEncoded(): Map<String, String> {
    val userAgent: String = this.getUserAgent()
    val headers: MutableMap<String, String> = mutableMapOf()

    try {
        headers["Content-Encoding"] = "gzip"
        headers["User-Agent"] = userAgent
        headers["Content-Type"] = "application/x-www-form-urlencoded"
    } catch (e: Throwable) {
        AppLogger.d("", e.localizedMessage)
    }
    return headers
}

internal fun Context.getUserAgent(): String {
    return try {
        // Prefers the WebView default agent; if that throws, falls back to the JVM http.agent
        // property, and to an empty string if reading the property throws too.
        WebSettings.getDefaultUserAgent(this)!!
    } catch (e: Throwable) {
        AppLogger.d("", "Cant retrieve getDefaultUserAgent")
        try {
            System.getProperty("http.agent")
        } catch (e: Throwable) {
            AppLogger.d("", "Cant retrieve System.getProperty")
            ""
        }!!
    }
}

internal fun PackageManager.isPackageInstalled(packageName: String, flags: Int = 0): Boolean {
    // From API 33 the PackageInfoFlags overload is used, older releases take the int flags; only
    // NameNotFoundException maps to false, any other exception reaches the caller.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        try {
            this.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    } else {
        try {
            this.getPackageInfo(packageName, flags)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}


@SuppressLint("SimpleDateFormat")
internal fun getCurrentTime(): String {
    val date = Date(System.currentTimeMillis())
    val dtFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z")
    return dtFormat.format(date)
}

internal fun openApp(context: Context, packageName: String) {
    val pm: PackageManager = context.packageManager

    val openPackage = pm.getLaunchIntentForPackage(packageName)


    // The assignment replaces any flags the launch intent carried, and NEW_TASK lets the start
    // work from a non-Activity context; a package with no launcher entry gives a null intent, so
    // nothing starts.
    openPackage?.apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK
    }

    openPackage?.let { context.startActivity(it) }
}

internal fun isNetworkAvailable(context: Context): Boolean {
    return try {
        val connectivityManager =
            ContextCompat.getSystemService(context.applicationContext, ConnectivityManager::class.java)
        val activeNetworkInfo = connectivityManager?.activeNetworkInfo
        val activeNetwork = connectivityManager?.activeNetwork
        val networkCapabilities = connectivityManager?.getNetworkCapabilities(activeNetwork)

        // No active network or capabilities plus no legacy info means offline; with no active
        // network the legacy type decides, accepting only Wi-Fi or mobile; otherwise the network
        // must offer internet and also be validated, and any thrown error yields false.
        when {
            (activeNetwork == null || networkCapabilities == null) && activeNetworkInfo == null -> false
            activeNetwork == null -> {
                activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI || activeNetworkInfo?.type == ConnectivityManager.TYPE_MOBILE
            }
            else -> {
                networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
                        && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }
        }
    } catch (e: Throwable) {
        AppLogger.e("IsInterNetAvailable", e.message.toString())
        false
    }
}

internal fun Float.get2DecimalString(): String {
    // Formats with the default locale, so 3.14159f gives "3.14" in most locales but "3,14" where a
    // comma is the decimal mark.
    return "%.2f".format(this)
}

/**
 * Gets the user's installed browser packages
 *
 * @return the user's installed browser packages
 */
internal fun getInstalledBrowsers(context: Context): List<String> {
    // Returns one package name per activity able to open an http URL, so a package with several
    // such activities appears more than once, in the order the package manager returns.
    return context.packageManager.queryIntentActivities(
        Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")), 0
    ).map {
        it.activityInfo.packageName
    }
}

internal fun LightApp.convertToECPM(): ECPM {
    val ecpm = this.ecpm.toFloat()

    // The stored ecpm is divided by 1000 for the device value, so 2.5 gives 0.0025; zero stays
    // zero.
    val deviceEcpm = if (ecpm != 0.0f) ecpm / 1000f else 0f
    val bannerId = this.bannerId
    // Only the exact, case-sensitive goal "new" puts the market URL in the package-name slot; any
    // other goal uses the Android package.
    val packageName = if (this.campaignGoal == "new") this.market_url else this.androidPackage
    val packages = this.androidPackage
    val campaignId = this.campaignId
    val categories = this.categories
    return ECPM(ecpm, deviceEcpm, bannerId, packages, packageName, campaignId, categories)
}

internal fun LightApp.getSuggestedAdType(): SuggestedAdType {
    return try {
        // ICONS only when the goal is "new" and the revenue type is "cpi", both compared
        // case-insensitively; any other value or any thrown error gives BANNER.
        if (campaignGoal.lowercase(Locale.ROOT) == "new" &&
            revenueType.lowercase(Locale.ROOT) == "cpi"
        ) SuggestedAdType.ICONS
        else SuggestedAdType.BANNER
    } catch (e: Throwable) {
        SuggestedAdType.BANNER
    }
}

/**
 * Converts postback URL
 * @param input postback url to convert
 */
internal fun fixPostbackUrl(input: String?): String {
    return try {
        // Text that changes when URL-decoded is taken as already encoded and returned trimmed,
        // otherwise it is encoded: "a b" becomes "a+b" while "a%20b" stays as is. Null or blank
        // input, or a malformed escape such as "%zz" that makes decoding throw, yields an empty
        // string.
        if (input.isNullOrBlank()) ""
        else if (input.trim() != URLDecoder.decode(input.trim(), "UTF-8"))
            input.trim()
        else URLEncoder.encode(input.trim(), "UTF-8")
    } catch (e: Exception) {
        ""
    }
}
