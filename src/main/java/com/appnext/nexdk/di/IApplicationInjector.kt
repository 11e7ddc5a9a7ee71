/*
 * Declares what a dependency provider must supply to build the SDK: a storage source, the
 * JavaScript bridge, three network service interfaces, a Gson instance and the repository that
 * combines them.
 */
package com.appnext.nexdk.di

import com.appnext.nexdk.analytics.api.AppNextAnalyticsAPI
import com.appnext.nexdk.data.network.AppNextAPI
import com.appnext.nexdk.data.network.bns.AdminServiceAPI
import com.appnext.nexdk.data.repository.SdkRepository
import com.appnext.nexdk.presentation.ui.jsinterface.WebAppInterface
import com.appnext.nexdk.sharedpref.IDataProvider
import com.google.gson.Gson

interface IApplicationInjector {
	fun getDataSource(): IDataProvider
	fun getWebAppInterface(): WebAppInterface
	val baseApi: AppNextAPI
	val appNextAnalyticsApi: AppNextAnalyticsAPI
	val adminServiceAPI: AdminServiceAPI
	fun getGson(): Gson
	fun getSdkRepository(): SdkRepository
}
