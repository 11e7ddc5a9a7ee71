package com.appnext.suggestedappswider

// Suggested Ads
enum class SuggestedAdType {
    /**
     * Ordinals follow declaration order, so reordering changes them.
     */
    ICONS, BANNER
}
