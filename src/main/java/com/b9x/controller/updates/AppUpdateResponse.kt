/*
 * Carries an HTTP status code with an optional body and entity tag.
 */
package com.b9x.controller.updates

data class AppUpdateResponse(
    val status: Int,
    val body: String? = null,
    val etag: String? = null,
)
