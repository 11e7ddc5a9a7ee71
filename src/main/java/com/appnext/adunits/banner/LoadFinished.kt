package com.appnext.adunits.banner

/**
 * Called by the adapter once a load's offers are stored, before the load's callbacks.
 */
fun interface LoadFinished {
    fun onLoadFinished()
}
