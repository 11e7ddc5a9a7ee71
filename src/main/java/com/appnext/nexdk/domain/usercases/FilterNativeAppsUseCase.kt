/*
 * Applies the same goal-and-install split to native ad apps. A "new" campaign is kept only when
 * its package is absent, and an "existing" one only when its package is present and is not this
 * app itself. Kept apps form the first list and the rest form the second, and both are logged.
 */
package com.appnext.nexdk.domain.usercases

import android.content.Context
import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.domain.model.AppnextNativeApp
import com.appnext.nexdk.utils.isPackageInstalled

class FilterNativeAppsUseCase(private val apps: List<AppnextNativeApp>, private var context: Context) {
    enum class CampaignGoal(val goal: String) {
        NEW("new"), EXISTING("existing")
    }

    private fun filterList(apps : List<AppnextNativeApp>): Pair<List<AppnextNativeApp>, List<AppnextNativeApp>> {
        val (toWebView, filtered) = apps.partition {
            when (it.campaignGoal.trim()) {
                CampaignGoal.NEW.goal -> {
                    !context.packageManager.isPackageInstalled(it.androidPackage)
                }
                CampaignGoal.EXISTING.goal -> {
                    // An installed package equal to context.packageName falls to the second list.
                    context.packageManager.isPackageInstalled(it.androidPackage) && context.packageName != it.androidPackage
                }
                else -> {
                    // Goals other than the two known values, such as "NEW" or "", are always sent
                    // to the second list.
                    false
                }
            }
        }

        AppLogger.d("FilterAppsUseCase", "toWebView = $toWebView \n filtered = $filtered")

        return Pair(toWebView, filtered)
    }

    fun execute(): Pair<List<AppnextNativeApp>, List<AppnextNativeApp>> {
        return filterList(apps)
    }

}
