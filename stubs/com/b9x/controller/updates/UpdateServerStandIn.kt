// Stands in for the app's update server: serves the version manifest over HTTPS on loopback, as
// updates.example, reached through its own CONNECT tunnel (an HTTPS proxy on loopback).
package com.b9x.controller.updates

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

/**
 * Serves [manifest] at /version.json with an ETag of its hash, answers 304 to a matching
 * If-None-Match, and any other [status] without a body. The key is made self-signed at start for
 * the host the app asks for. [proxyPort] is a CONNECT tunnel that carries any CONNECT to this server.
 */
class UpdateServerStandIn(@Volatile var manifest: String) : AutoCloseable {
    @Volatile var status = 200
    @Volatile var lastStatus = 0
        private set
    private val password = "stand-in".toCharArray()
    private val keys = selfSignedKeys()
    val certificate = keys.getCertificate("server") as X509Certificate
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password) }.keyManagers
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        createContext("/version.json", ::respond)
        start()
    }
    val port: Int get() = server.address.port
    private val tunnel = ServerSocket(0, 8, InetAddress.getLoopbackAddress()).also { listener ->
        thread(isDaemon = true) {
            while (true) {
                val client = runCatching { listener.accept() }.getOrNull() ?: break
                val input = client.getInputStream()
                var tail = 0
                // Unlike a real HTTPS proxy, which dials the host and port named in the CONNECT
                // line, this tunnel only skips the request line and headers up to the first blank
                // line without parsing them, then always connects to its own server on loopback,
                // whatever target was asked for.
                while (tail != 0x0d0a0d0a) tail = (tail shl 8) or (input.read().takeIf { it >= 0 } ?: break)
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                val upstream = Socket(InetAddress.getLoopbackAddress(), port)
                thread(isDaemon = true) { runCatching { upstream.getInputStream().transferTo(client.getOutputStream()) }; client.close() }
                thread(isDaemon = true) { runCatching { input.transferTo(upstream.getOutputStream()) }; upstream.close() }
            }
        }
    }
    val proxyPort: Int get() = tunnel.localPort

    private fun respond(exchange: HttpExchange): Unit = exchange.use {
        val body = manifest.toByteArray(Charsets.UTF_8)
        val etag = "\"" + MessageDigest.getInstance("SHA-256").digest(body).take(8)
            .joinToString("") { "%02x".format(it) } + "\""
        lastStatus = when {
            status != 200 -> status
            it.requestHeaders.getFirst("If-None-Match") == etag -> 304
            else -> 200
        }
        if (lastStatus == 200 || lastStatus == 304) it.responseHeaders.add("ETag", etag)
        if (lastStatus != 200) return it.sendResponseHeaders(lastStatus, -1)
        it.responseHeaders.add("Content-Type", "application/json")
        it.sendResponseHeaders(200, body.size.toLong())
        it.responseBody.write(body)
    }

    private fun selfSignedKeys(): KeyStore {
        val file = File.createTempFile("update-server", ".p12").apply { delete() }
        try {
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=updates.example", "-ext", "san=dns:updates.example", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.path,
                "-storepass", String(password), "-keypass", String(password),
            ).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { output }
            return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
        } finally {
            file.delete()
        }
    }

    override fun close() {
        tunnel.close()
        server.stop(0)
    }
}
