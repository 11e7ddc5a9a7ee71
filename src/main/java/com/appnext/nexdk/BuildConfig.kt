package com.appnext.nexdk

/**
 * Build flags; no Gradle generates this here. Logging stays off.
 */
object BuildConfig {
    const val SHOW_LOGS = false
}
