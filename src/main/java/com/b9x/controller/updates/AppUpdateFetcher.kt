/*
 * Blocking manifest source that takes an optional ETag; cancel is called when the checker abandons
 * a request.
 */
package com.b9x.controller.updates

internal interface AppUpdateFetcher {
    fun fetch(url: String, etag: String?): AppUpdateResponse
    fun cancel()
}
