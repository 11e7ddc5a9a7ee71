/*
 * Stores width and height as private values, which generated equality and toString still use.
 */
package com.appnext.nexdk.domain.model

data class ScreenDimensions(private val width: Int, private val height: Int)
