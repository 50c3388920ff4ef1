package com.b9x.controller.updates

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppUpdateCheckerTest {
    private val server = UpdateServerStandIn(manifest(341))
    private val storage = PreferenceUpdateStorage(ApplicationProvider.getApplicationContext<Context>())
    private val factory = HttpsURLConnection.getDefaultSSLSocketFactory()
    private val selector = ProxySelector.getDefault()
    // The policy allows no port but 443, so the manifest URL has none and a CONNECT tunnel on
    // this machine carries the connection to the stand-in's port.
    private val tunnel = tunnelTo(server.port)

    init {
        val trusted = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null); setCertificateEntry("server", server.certificate) }
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply {
            init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }.trustManagers, null)
        }.socketFactory)
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, tunnel.localSocketAddress))
            override fun connectFailed(uri: URI, address: SocketAddress, e: java.io.IOException) = Unit
        })
    }

    @After
    fun tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(factory)
        ProxySelector.setDefault(selector)
        tunnel.close()
        server.close()
    }

    private fun checker(url: String = "https://127.0.0.1/version.json") = AppUpdateChecker(
        manifestUrl = url, storage = storage, currentVersionCode = 340, applicationId = "com.example.controller",
        fetcher = HttpsAppUpdateFetcher(), dispatcher = Dispatchers.Unconfined,
    )

    private fun AppUpdateChecker.settle(start: AppUpdateChecker.() -> Unit): AppUpdateState {
        start()
        return runBlocking { withTimeout(20_000) { state.first { it !is AppUpdateState.Checking } } }
    }

    @Test
    fun aNewerReleaseIsOfferedThenA304ReusesTheCachedBodyAndAnIgnoredVersionIsNotOfferedAtStartup() {
        val checker = checker()
        val offered = checker.settle { check(manual = true) } as AppUpdateState.Available
        assertEquals(341, offered.release.versionCode)
        assertEquals("Fixes", offered.release.notesFor("en-US"))
        assertEquals(200, server.lastStatus)

        assertEquals(offered, checker.settle { check(manual = true) })
        assertEquals(304, server.lastStatus)

        // The manual check stands for this checker's startup check, so a new one (the next launch)
        // makes it: the ignored version is not offered.
        checker.dismiss(ignore = true)
        assertEquals(AppUpdateState.Idle, checker().settle { checkOnStartup() })
        assertEquals(341, storage.read().ignoredVersion)
    }

    @Test
    fun aBadManifestOrAServerErrorFails() {
        server.manifest = manifest(341).replace("pan.xunlei.com", "pan.evilxunlei.com")
        assertEquals(AppUpdateState.Failed(true), checker().settle { check(manual = true) })
        server.manifest = manifest(341)
        server.status = 500
        assertEquals(AppUpdateState.Failed(true), checker().settle { check(manual = true) })
    }

    @Test
    fun aManifestUrlWithAPortOtherThan443IsNeverFetched() {
        assertFalse(AppUpdatePolicy.isManifestUrl("https://127.0.0.1:${server.port}/version.json"))
        assertTrue(AppUpdatePolicy.isManifestUrl("https://127.0.0.1:443/version.json"))
        assertEquals(AppUpdateState.Failed(true), checker("https://127.0.0.1:${server.port}/version.json").settle { check(manual = true) })
        assertEquals(0, server.lastStatus)
    }

    private fun manifest(version: Int) = """{"schemaVersion":1,"applicationId":"com.example.controller",
        "versionCode":$version,"versionName":"3.5","promotionUrl":"https://pan.xunlei.com/s/update",
        "notes":{"en":"Fixes","zh":"修复"}}"""

    private fun tunnelTo(port: Int) = ServerSocket(0, 8, InetAddress.getLoopbackAddress()).also { listener ->
        thread(isDaemon = true) {
            while (true) {
                val client = runCatching { listener.accept() }.getOrNull() ?: break
                val input = client.getInputStream()
                var tail = 0
                while (tail != 0x0d0a0d0a) tail = (tail shl 8) or (input.read().takeIf { it >= 0 } ?: break)
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                val upstream = Socket(InetAddress.getLoopbackAddress(), port)
                thread(isDaemon = true) { runCatching { upstream.getInputStream().transferTo(client.getOutputStream()) }; client.close() }
                thread(isDaemon = true) { runCatching { input.transferTo(upstream.getOutputStream()) }; upstream.close() }
            }
        }
    }
}
