/*
 * Lists two module kinds as plain enum constants, UNKNOWN and Suggested_Apps_Wider.
 */
package com.appnext.nexdk.analytics.models

enum class ModuleType {
    UNKNOWN,
    Suggested_Apps_Wider
}
