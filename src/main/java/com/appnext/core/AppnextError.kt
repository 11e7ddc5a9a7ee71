/*
 * Wraps the error message that SDK callbacks hand to hosts.
 */
package com.appnext.core

import androidx.annotation.Keep

@Keep
class AppnextError(val errorMessage: String) {
    override fun toString(): String = "AppnextError(errorMessage='$errorMessage')"
}
