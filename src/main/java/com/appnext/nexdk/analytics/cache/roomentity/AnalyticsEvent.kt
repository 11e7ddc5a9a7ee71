/*
 * Defines the Room row stored in analytics_events and turns it into the outgoing payload model. A
 * row holds only event-specific fields. toPayload adds package, advertising id, operator, device
 * and SDK details, which it reads from the context, Build and helper classes each time it runs.
 * Those values therefore describe the device when the conversion happens, not when the row was
 * stored.
 */
package com.appnext.nexdk.analytics.cache.roomentity

import android.content.Context
import android.os.Build

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import com.appnext.nexdk.BuildConfig
import com.appnext.nexdk.analytics.cache.models.AnalyticsEventPayload
import com.appnext.nexdk.update.ZipVersionManager
import com.appnext.nexdk.utils.AppNextApiParamsProvider

@Entity(tableName = "analytics_events")
data class AnalyticsEvent(
    @PrimaryKey(autoGenerate = true) val id: Int,
    @ColumnInfo(name = "event_id") val eventId: String,
    @ColumnInfo(name = "time") val time: String,
    @ColumnInfo(name = "answer") val answer: String,
    @ColumnInfo(name = "action") val action: String,
    @ColumnInfo(name = "customer_id") val customerId: String,
    @ColumnInfo(name = "module") val module: String,
    @ColumnInfo(name = "session_id") val sessionId: String,
    @ColumnInfo(name = "failure_reason") val failureReason: String,
    @ColumnInfo(name = "event_counter") val eventCounter: Int,
    @ColumnInfo(name = "apppackagenameinstall") val apppackagenameinstall: String,
    @ColumnInfo(name = "vid") val vid: String,
    @ColumnInfo(name = "zid") val zid: String,
    @ColumnInfo(name = "layoutId") val layoutId: String,
    @ColumnInfo(name = "placementId") val placementId: String,
    @ColumnInfo(name = "auid") val auid: String
)

fun AnalyticsEvent.toPayload(applicationContext: Context): AnalyticsEventPayload = AnalyticsEventPayload(
    packageId = applicationContext.packageName,
    eventId = eventId,
    gaid = AppNextApiParamsProvider.getGaid(applicationContext),
    time = time,
    answer = answer,
    action = action,
    sdkType = "NEW_SDK",
    operator = AppNextApiParamsProvider.getOperator(applicationContext),
    osVersion = Build.VERSION.RELEASE ?: "",
    deviceBrand = Build.BRAND ?: "",
    deviceModel = Build.MODEL ?: "",
    sdkVersion = "3.0.0.14",
    debugMode = BuildConfig.SHOW_LOGS,
    sessionId = sessionId,
    failureReason = failureReason,
    eventCounter = eventCounter,
    newSdkVersion = "3.0.0.14",
    sdkZipVersion = ZipVersionManager(applicationContext).lastWorkingZipVersion,
    layoutId = layoutId,
    auid = auid,
    module = module,
    placementId = placementId
)
