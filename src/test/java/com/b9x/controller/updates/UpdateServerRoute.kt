package com.b9x.controller.updates

import java.net.InetAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * Points this JVM's HTTPS at the stand-in: its tunnel as the standard HTTPS proxy (https.proxyHost,
 * https.proxyPort) and its certificate as the one trusted. Closing puts both back.
 */
fun UpdateServerStandIn.route(): AutoCloseable {
    val factory = HttpsURLConnection.getDefaultSSLSocketFactory()
    val trusted = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null); setCertificateEntry("server", certificate) }
    HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply {
        init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }.trustManagers, null)
    }.socketFactory)
    System.setProperty("https.proxyHost", InetAddress.getLoopbackAddress().hostAddress)
    System.setProperty("https.proxyPort", proxyPort.toString())
    return AutoCloseable {
        HttpsURLConnection.setDefaultSSLSocketFactory(factory)
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
    }
}

/** A manifest for the app (applicationId com.example.controller.x, version 340 installed). */
fun updateManifest(version: Int) = """{"schemaVersion":1,"applicationId":"com.example.controller.x",
    "versionCode":$version,"versionName":"v$version","promotionUrl":"https://pan.xunlei.com/s/update",
    "webFallbackUrl":"https://www.xunlei.com/update","notes":{"en":"Fixes","zh":"修复"}}"""
