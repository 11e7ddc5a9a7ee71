package com.appnext.nexdk.analytics.models

/**
 * Constant names mix case, with Technical capitalised, so any lookup by name must match that
 * spelling exactly.
 */
enum class AnalyticsEventType {
    /**
     * User clicks on an elements, i.e. a button, an icon, etc.
     */
    click,

    /**
     * A screen or any other UI element (including dialog, SnackBar, Toast, etc) was presented to the user
     */
    view,

    /**
     * UI element is pressed a long time
     */
    longClick,

    /**
     * Double tapping on an element
     */
    doubleTap,

    /**
     * User did action i.e. enter a search text, scrolling, etc.
     */
    action,

    /**
     * A general event that isn't described in the existing scopes
     */
    event,

    /**
     * An underlying metrics
     */
    analytics,

    /**
     * An underlying technical event
     */
    Technical,

    /**
     * an event related to products, organization and other...
     */
    product
}
