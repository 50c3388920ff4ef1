/*
 * Stores update-check data in a private SharedPreferences file, with each AppUpdateCache field
 * under its own key. Every write uses apply, so the change is visible in memory immediately and
 * reaches disk asynchronously.
 */
package com.b9x.controller.updates

import android.content.Context
import android.content.SharedPreferences

internal class PreferenceUpdateStorage(context: Context) : AppUpdateStorage {
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        "binghuan_updates_v1",
        Context.MODE_PRIVATE,
    )

    override fun read(): AppUpdateCache {
        // Missing entries read as 0 for the attempt time and the ignored version, and as null for
        // the manifest, ETag and URL.
        return AppUpdateCache(
            lastAttempt = preferences.getLong("last_attempt", 0L),
            ignoredVersion = preferences.getInt("ignored_version", 0),
            body = preferences.getString("manifest", null),
            etag = preferences.getString("etag", null),
            url = preferences.getString("url", null),
        )
    }

    override fun recordAttempt(time: Long) {
        preferences.edit().putLong("last_attempt", time).apply()
    }

    override fun saveRelease(body: String, etag: String?, url: String) {
        // A single editor writes all three keys together, and a null etag removes any previously
        // stored one.
        preferences.edit()
            .putString("manifest", body)
            .putString("etag", etag)
            .putString("url", url)
            .apply()
    }

    override fun ignore(version: Int) {
        preferences.edit().putInt("ignored_version", version).apply()
    }
}
