package com.appnext.core

/**
 * Marker for every listener a host hands to the SDK.
 */
interface UserCallbacks
