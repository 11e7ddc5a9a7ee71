/*
 * Collects device, network, locale and advertising values for the SDK's API requests. Each is a
 * companion-object function that catches any failure and returns a fixed fallback instead of
 * throwing. Network results come from the private connection-type lookup, which getConnectionLevel
 * maps onto an integer scale. The account check relies on the private permission helper.
 * Advertising values are read from the AppnextSDK singleton, so that singleton must be reachable
 * for real values to come back.
 */
package com.appnext.nexdk.utils

import android.Manifest
import android.accounts.AccountManager
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Process
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.appnext.nexdk.AppnextSDK
import java.net.URLEncoder
import java.util.Locale

class AppNextApiParamsProvider {
    companion object {

        fun getSystemLanguage(): String {
            return try {
                val locale = Locale.getDefault()
                locale.language
            } catch (t: Throwable) {
                ""
            }
        }

        fun getOperator(context: Context): String {
            return try {
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
                URLEncoder.encode(tm?.simOperatorName.toString(), "utf-8")
            } catch (e: Throwable) {
                ""
            }
        }

        fun getDcc(context: Context): String {
            return try {
                val tm = context
                    .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                // Only a ready SIM is read; any other SIM state returns "".
                if (tm.simState == TelephonyManager.SIM_STATE_READY) {
                    val networkOperator = tm.simOperator
                    if (networkOperator.isNotEmpty()) {
                        // simOperator joins MCC and MNC, so the first three characters are taken
                        // as MCC and the rest as MNC: "310260" becomes "310_260". A value shorter
                        // than three characters throws, and the catch turns that into "".
                        val mcc = networkOperator.substring(0, 3)
                        val mnc = networkOperator.substring(3)
                        return "${mcc}_$mnc"
                    }
                }
                ""
            } catch (t: Throwable) {
                ""
            }
        }

        fun getSpeed(): Int {
            return 0
        }

        fun getPackageName(context: Context): String {
            return context.packageName
        }

        fun getConnectionLevel(context: Context): Int {
            return try {
                // getConnectionType returns upper-case labels such as "4G", so the label is
                // lower-cased before matching. For example, "4G" becomes "4g" and gives 2. Both
                // "-" and "Unknown" fall through to -1.
                when (getConnectionType(context).toLowerCase(Locale.ROOT)) {
                    "wifi" -> 3
                    "2g" -> 0
                    "3g" -> 1
                    "4g" -> 2
                    "5g" -> 4
                    else -> -1
                }
            } catch (e: Throwable) {
                -1
            }
        }

        @SuppressLint("MissingPermission")
        fun isPSConnected(context: Context): Int {
            return try {
                // Returns 2 when either permission is missing or on any exception. Otherwise it
                // returns 1 when no account of type com.google exists and 0 when at least one
                // does.
                if (!hasPermission(context, Manifest.permission.READ_CONTACTS)) {
                    return 2
                }
                if (!hasPermission(context, Manifest.permission.GET_ACCOUNTS)) {
                    return 2
                }
                val accountManager = AccountManager.get(context)
                return if (accountManager.getAccountsByType("com.google").isNullOrEmpty()) 1 else 0
            } catch (e: Throwable) {
                e.printStackTrace()
                2
            }
        }

        fun isOptOut(context: Context): Boolean {
            return try {
                // Reports false both when the SDK has no ad info yet and when tracking is not
                // limited.
                return AppnextSDK.getInstance().adInfo?.isLimitAdTrackingEnabled ?: false
            } catch (e: Throwable) {
                e.printStackTrace()
                false
            }
        }

        @Synchronized
        fun getGaid(context: Context): String {
            return try {
                // Prefers the GAID already held by the singleton and calls getGAID only when that
                // is null. @Synchronized on the companion means concurrent callers run this one at
                // a time. Any failure returns a fixed id string.
                return AppnextSDK.getInstance().gaid
                    ?: AppnextSDK.getInstance().getGAID(context)
            } catch (t: Throwable) {
                "00000000-0000-0000-0000-000000000000"
            }
        }

        fun getDevice(): String {
            return try {
                // URLEncoder turns the spaces into '+', so "android 33 Google Pixel 7" becomes
                // "android+33+Google+Pixel+7".
                val device = "android " + Build.VERSION.SDK_INT + " " + Build.MANUFACTURER + " " + Build.MODEL
                return URLEncoder.encode(device, "UTF-8")
            } catch (t: Throwable) {
                t.printStackTrace()
                "android"
            }
        }

        @SuppressLint("SwitchIntDef", "MissingPermission")
        private fun getConnectionType(context: Context?): String {
            try {
                if (context == null) return "Unknown"

                if (context.checkPermission(
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Process.myPid(),
                        Process.myUid()
                    )
                    != PackageManager.PERMISSION_GRANTED
                ) return "Unknown"

                val connectivityManager =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                val info = connectivityManager.activeNetworkInfo ?: return "-"

                if (!info.isConnected) return "-"

                if (info.type == ConnectivityManager.TYPE_WIFI) return "wifi"

                if (info.type != ConnectivityManager.TYPE_MOBILE) return "Unknown"

                return when (info.subtype) {
                    TelephonyManager.NETWORK_TYPE_1xRTT,
                    TelephonyManager.NETWORK_TYPE_CDMA,
                    TelephonyManager.NETWORK_TYPE_EDGE,
                    TelephonyManager.NETWORK_TYPE_GPRS,
                    TelephonyManager.NETWORK_TYPE_IDEN -> "2G"
                    TelephonyManager.NETWORK_TYPE_EHRPD,
                    TelephonyManager.NETWORK_TYPE_EVDO_0,
                    TelephonyManager.NETWORK_TYPE_EVDO_A,
                    TelephonyManager.NETWORK_TYPE_EVDO_B,
                    TelephonyManager.NETWORK_TYPE_HSDPA,
                    TelephonyManager.NETWORK_TYPE_HSPA,
                    TelephonyManager.NETWORK_TYPE_HSPAP,
                    TelephonyManager.NETWORK_TYPE_HSUPA,
                    TelephonyManager.NETWORK_TYPE_UMTS -> "3G"
                    TelephonyManager.NETWORK_TYPE_LTE -> "4G"
                    else -> {
                        // NETWORK_TYPE_NR is only checked from Android Q onward; on older releases
                        // any subtype reaching this branch stays "Unknown".
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                            info.subtype == TelephonyManager.NETWORK_TYPE_NR
                        ) "5G"
                        else "Unknown"
                    }
                }
            } catch (t: Throwable) {
                return "Unknown"
            }
        }

        private fun hasPermission(context: Context?, permission: String?): Boolean {
            // Short-circuits so that a null context or an empty permission gives false before
            // checkPermission runs. TextUtils.isEmpty also rejects null, so the !! is only reached
            // with a non-null permission.
            return context != null &&
                    !TextUtils.isEmpty(permission) &&
                    context.checkPermission(
                        permission!!,
                        Process.myPid(),
                        Process.myUid()
                    ) ==
                    PackageManager.PERMISSION_GRANTED
        }
    }
}
