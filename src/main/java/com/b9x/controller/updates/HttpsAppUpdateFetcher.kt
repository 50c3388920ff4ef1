/*
 * Downloads the update manifest over HTTPS with a conditional GET and enforces limits on size,
 * encoding, time and UTF-8 validity. fetch stores its connection in a shared slot so that cancel,
 * called from another thread, can disconnect it and abort a blocked read. Only one fetch can hold
 * the slot at a time.
 */
package com.b9x.controller.updates

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection

internal class HttpsAppUpdateFetcher : AppUpdateFetcher {
    private val active = AtomicReference<HttpURLConnection?>()

    override fun fetch(url: String, etag: String?): AppUpdateResponse {
        require(AppUpdatePolicy.isManifestUrl(url))
        val connection = URL(url).openConnection() as HttpsURLConnection
        // A second concurrent fetch fails here with IllegalStateException rather than replacing
        // the connection that cancel relies on.
        check(active.compareAndSet(null, connection))
        // One 15-second budget covers the whole body read, separate from the 7-second connect and
        // per-read timeouts.
        val deadline = System.nanoTime() + 15_000_000_000L
        try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 7_000
            connection.readTimeout = 7_000
            connection.useCaches = false
            connection.requestMethod = "GET"
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Accept-Encoding", "identity")
            AppUpdatePolicy.safeETag(etag)?.let { connection.setRequestProperty("If-None-Match", it) }
            val code = connection.responseCode
            // Not modified means there is no body, so the caller keeps its cached manifest and
            // gets back only the server's ETag, if it is valid.
            if (code == 304) {
                return AppUpdateResponse(code, etag = AppUpdatePolicy.safeETag(connection.getHeaderField("ETag")))
            }
            check(code == 200)
            // An unknown length reads as -1 and passes here, and the read loop enforces the same
            // limit anyway.
            check(connection.contentLengthLong <= AppUpdatePolicy.MAX_MANIFEST_BYTES)
            val encoding = connection.contentEncoding
            check(encoding.isNullOrBlank() || encoding.equals("identity", ignoreCase = true))
            val output = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(4_096)
                while (true) {
                    // This is checked before every read, so an interrupt or the passed deadline
                    // stops the download between 4 KB chunks.
                    check(!Thread.currentThread().isInterrupted && System.nanoTime() - deadline < 0L)
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The size is checked before writing, so the buffer never grows past the
                    // limit.
                    check(output.size() + read <= AppUpdatePolicy.MAX_MANIFEST_BYTES)
                    output.write(buffer, 0, read)
                }
            }
            // REPORT makes invalid UTF-8 throw CharacterCodingException instead of being silently
            // replaced with substitute characters.
            val body = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(output.toByteArray())).toString()
            return AppUpdateResponse(code, body, AppUpdatePolicy.safeETag(connection.getHeaderField("ETag")))
        } finally {
            // The slot is cleared only if cancel has not already taken it.
            active.compareAndSet(connection, null)
            connection.disconnect()
        }
    }

    override fun cancel() {
        // With no active fetch this does nothing, and getAndSet hands each connection to exactly
        // one caller.
        active.getAndSet(null)?.disconnect()
    }
}
