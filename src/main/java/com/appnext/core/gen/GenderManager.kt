/*
 * Turns the installed package list into gender counts for requests: the table maps packages to a
 * gender and a category, installed packages are looked up in it, and the matches are counted by
 * gender and their categories ranked. getTable serves the table from SharedPreferences while it is
 * fresh and otherwise downloads it synchronously, so a stale table makes getGenderParams block on
 * the network. Any failure, including the download, is logged and yields null.
 */
package com.appnext.core.gen

import android.content.Context
import com.appnext.nexdk.AppLogger
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Derives the gender parameters of the offers request from the installed packages, using a table
 * fetched from dlUrl: one line per package, "package,gender,category", gender "m" or "f".
 * The table is kept in preferences and fetched again only after scoreRefreshTimeMin minutes.
 */
object GenderManager {
    private const val PREFS = "gender_prefs"
    private const val KEY_TABLE = "table"
    private const val KEY_FETCHED_AT = "fetched_at"

    fun getGenderParams(
        context: Context,
        dlEnable: Boolean,
        scoreRefreshTimeMin: Int,
        nCluster: Int,
        dlUrl: String
    ): GenderParams? {
        if (!dlEnable || dlUrl.isBlank()) return null
        return try {
            // Rows with fewer than three fields are dropped; for a package listed twice
            // associateBy keeps the last row.
            val rows = getTable(context, scoreRefreshTimeMin, dlUrl).lines().mapNotNull { line ->
                line.split(",").map { it.trim() }.takeIf { it.size >= 3 }
            }.associateBy { it[0] }
            val known = context.packageManager.getInstalledPackages(0).mapNotNull { rows[it.packageName] }
            // Example: with nCluster 2 and matched categories Games, Games, Tools, News the result
            // is "Games,Tools"; Tools beats News on the tie because sortedByDescending is stable
            // and keeps first-seen order.
            val topCategories = known.map { it[2] }.filter { it.isNotEmpty() }
                .groupingBy { it }.eachCount().entries.sortedByDescending { it.value }
                .take(nCluster).joinToString(",") { it.key }
            GenderParams(
                known.count { it[1] == "m" }.toString(),
                known.count { it[1] == "f" }.toString(),
                known.size.toString(),
                topCategories
            )
        } catch (t: Throwable) {
            AppLogger.e("GenderManager", t.toString())
            null
        }
    }

    private fun getTable(context: Context, scoreRefreshTimeMin: Int, dlUrl: String): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = prefs.getString(KEY_TABLE, "") ?: ""
        val age = System.currentTimeMillis() - prefs.getLong(KEY_FETCHED_AT, 0L)
        // With scoreRefreshTimeMin 60 the limit is 3,600,000 ms; an empty stored table always
        // triggers a fetch.
        if (stored.isNotEmpty() && age < scoreRefreshTimeMin * 60 * 1000L) return stored
        val table = OkHttpClient().newCall(Request.Builder().url(dlUrl).build()).execute().use { response ->
            if (!response.isSuccessful) return stored
            response.body?.string().orEmpty()
        }
        prefs.edit().putString(KEY_TABLE, table).putLong(KEY_FETCHED_AT, System.currentTimeMillis()).apply()
        return table
    }
}
