/*
 * Receives a getECPM result, or its error as text.
 */
package com.appnext.nexdk.callbacks

import androidx.annotation.Keep
import com.appnext.core.ECPM

@Keep
interface OnECPMLoaded {
    fun ecpm(ecpm: ECPM)
    fun error(error: String)
}
