/*
 * Sends an error report for a named method and its exception text to the admin service on an IO
 * coroutine. report() builds a JSON object with the GAID, method name, exception and SDK version.
 * It then URL-encodes that object into the query of a fixed path and passes the result to
 * adminServiceAPI.report. The call returns immediately, and every failure inside the coroutine is
 * dropped.
 */
package com.appnext.nexdk.utils

import android.content.Context
import com.appnext.nexdk.AppnextSDK
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.URLEncoder
import java.util.HashMap

class CrashReportAction(private val mContext: Context?, private var mMethodName: String?, private var mException: String?) {
    companion object {
        private const val DID_KEY = "did"
        private const val SDK_VER_KEY = "ver"
        private const val API_CALL_KEY = "api_Call"
        private const val EXCEPTION_KEY = "ex"
        private const val DATA = "data"
        private const val REPORT_URL = "/AdminService.asmx/ex?data="
    }

    fun report() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Nothing is sent when either the method name or the exception text is null or
                // empty.
                if(mMethodName.isNullOrEmpty() || mException.isNullOrEmpty()) return@launch
                val json = JSONObject()
                // A null context leaves the did field as an empty string without calling getGaid.
                json.put(DID_KEY, mContext?.let { AppNextApiParamsProvider.getGaid(it) }.orEmpty())
                json.put(API_CALL_KEY, mMethodName)
                json.put(EXCEPTION_KEY, mException)
                json.put(SDK_VER_KEY, AppnextSDK.getInstance().getSDKVersion())
                val map = HashMap<String, String>()
                map[DATA] = json.toString()
                AppnextSDK.applicationInjector.adminServiceAPI.report(REPORT_URL + URLEncoder.encode(map[DATA], "UTF-8"))

            } catch (t: Throwable) {
                return@launch
            }
        }

    }
}
