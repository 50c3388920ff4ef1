/*
 * Persisted check state: last attempt time, ignored version, and the cached manifest body with its
 * ETag and source URL.
 */
package com.b9x.controller.updates

internal data class AppUpdateCache(
    val lastAttempt: Long = 0L,
    val ignoredVersion: Int = 0,
    val body: String? = null,
    val etag: String? = null,
    val url: String? = null,
)
