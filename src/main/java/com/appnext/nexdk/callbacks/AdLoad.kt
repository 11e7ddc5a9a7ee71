package com.appnext.nexdk.callbacks

import com.appnext.core.UserCallbacks

/**
 * Supertype of every listener that hears about a load.
 */
interface AdLoad : UserCallbacks
