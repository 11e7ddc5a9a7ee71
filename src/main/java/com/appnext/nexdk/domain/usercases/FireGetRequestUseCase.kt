/*
 * Fires a GET to a fixed URL in the background without awaiting a reply. The request runs on the
 * IO dispatcher in GlobalScope, so no caller's cancellation stops it.
 */
package com.appnext.nexdk.domain.usercases

import com.appnext.nexdk.data.network.AppNextAPI
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.data.repository.sendReport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FireGetRequestUseCase(private val url : String, private val baseApi: AppNextAPI) {

    fun execute(){
        GlobalScope.launch (Dispatchers.IO) {
            try {
                baseApi.get(url)
            } catch (e: Exception) {
                // A null message is reported as the text "null".
                sendReport(CrashReport(apiCall = "FireGetRequestUseCase_execute", exception = e.message.toString()))
            }
        }
    }
}
