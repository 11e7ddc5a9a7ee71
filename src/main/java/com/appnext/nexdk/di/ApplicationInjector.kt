/*
 * Builds the SDK's dependencies from one Android Context. The three Retrofit service interfaces
 * are created lazily and reused, while each call to getSdkRepository, getDataSource,
 * getWebAppInterface or getGson makes new objects, so callers who need one shared repository must
 * keep it.
 */
package com.appnext.nexdk.di

import android.content.Context
import com.appnext.nexdk.analytics.api.AppNextAnalyticsAPI
import com.appnext.nexdk.data.network.AppNextAPI
import com.appnext.nexdk.data.network.RetrofitClient
import com.appnext.nexdk.data.network.bns.AdminServiceAPI
import com.appnext.nexdk.data.repository.SdkRepository
import com.appnext.nexdk.presentation.ui.jsinterface.WebAppInterface
import com.appnext.nexdk.sharedpref.IDataProvider
import com.appnext.nexdk.sharedpref.SharedPrefsSource
import com.google.gson.Gson

class ApplicationInjector(private val context: Context) : IApplicationInjector {

	override fun getDataSource(): IDataProvider = SharedPrefsSource(context, getGson())
	override fun getWebAppInterface(): WebAppInterface = WebAppInterface(context, baseApi)

	/**
	 * Built once, on first access by getWebAppInterface or getSdkRepository. Default lazy is
	 * synchronized, so concurrent first calls still create only one instance.
	 */
	override val baseApi: AppNextAPI by lazy {
		RetrofitClient().createRetrofitInstance("https://globalcdnapi.adsdk.example/")
			.create(AppNextAPI::class.java)
	}

	/**
	 * The analytics and admin services use the same base URL, but each builds its own Retrofit
	 * instance.
	 */
	override val appNextAnalyticsApi: AppNextAnalyticsAPI by lazy {
		RetrofitClient().createRetrofitInstance("https://global.adsdk.example")
			.create(AppNextAnalyticsAPI::class.java)
	}

	override val adminServiceAPI: AdminServiceAPI by lazy {
		RetrofitClient().createRetrofitInstance("https://global.adsdk.example")
			.create(AdminServiceAPI::class.java)
	}

	override fun getGson(): Gson = Gson()

	override fun getSdkRepository(): SdkRepository {
		return SdkRepository(
			context,
			getDataSource(),
			getWebAppInterface(),
			baseApi,
			appNextAnalyticsApi,
			adminServiceAPI
		)
	}
}
