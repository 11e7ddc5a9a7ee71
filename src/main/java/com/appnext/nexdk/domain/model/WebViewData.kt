/*
 * Holds the URL, package name and campaign goal handed to a web view.
 */
package com.appnext.nexdk.domain.model

data class WebViewData(val url : String, val packageName : String, val campaignGoal : String)
