/*
 * Two-way result callback: onSuccess delivers a LightApp, and onFail delivers an AppnextError.
 */
package com.appnext.nexdk.callbacks

import com.appnext.core.AppnextError
import com.appnext.nexdk.domain.model.LightApp

internal interface InternalEcpmCallback {
    fun onSuccess(app: LightApp)
    fun onFail(appnextError: AppnextError)
}
