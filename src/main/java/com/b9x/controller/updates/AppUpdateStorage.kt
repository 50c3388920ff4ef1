/*
 * Persists the update-check cache, the last attempt time and the ignored version.
 */
package com.b9x.controller.updates

internal interface AppUpdateStorage {
    fun read(): AppUpdateCache
    fun recordAttempt(time: Long)
    fun saveRelease(body: String, etag: String?, url: String)
    fun ignore(version: Int)
}
