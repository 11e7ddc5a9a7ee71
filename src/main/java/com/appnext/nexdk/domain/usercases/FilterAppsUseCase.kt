/*
 * Splits campaign apps by whether they suit this device. Apps go to the first list when their goal
 * is "new" and the package is not installed, or when it is "existing", the package is installed
 * and it is not the host app. All others, including apps with unknown goals, go to the second
 * list. Both lists are logged before the pair is returned.
 */
package com.appnext.nexdk.domain.usercases

import android.content.Context
import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.domain.model.LightApp
import com.appnext.nexdk.utils.isPackageInstalled

class FilterAppsUseCase(private val apps: List<LightApp>, private var context: Context) {
    enum class CampaignGoal(val goal: String) {
        NEW("new"), EXISTING("existing")
    }

    private fun filterList(apps : List<LightApp>): Pair<List<LightApp>, List<LightApp>> {
        val (toWebView, filtered) = apps.partition {
            // Trimmed, so " new " still matches, but the match is case-sensitive.
            when (it.campaignGoal.trim()) {
                CampaignGoal.NEW.goal -> {
                    !context.packageManager.isPackageInstalled(it.androidPackage)
                }
                CampaignGoal.EXISTING.goal -> {
                    context.packageManager.isPackageInstalled(it.androidPackage) && context.packageName != it.androidPackage
                }
                else -> {
                    false
                }
            }
        }

        AppLogger.d("FilterAppsUseCase", "toWebView = $toWebView \n filtered = $filtered")

        return Pair(toWebView, filtered)
    }

    fun execute(): Pair<List<LightApp>, List<LightApp>> {
        return filterList(apps)
    }

}
