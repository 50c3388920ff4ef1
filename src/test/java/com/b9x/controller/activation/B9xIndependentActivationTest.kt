/*
 * Pairs and connects B9xIndependentActivation against an in-process AdbDaemon. First it writes an
 * ADB key and certificate with the JDK's keytool into the files folder of whichever context the
 * object holds. Then it drives pair and connect, polling the object's state flow after each call.
 * A wrong code must fail and leave connect unconnected; the daemon's own code must succeed and
 * open one shell service.
 */
package com.b9x.controller.activation

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import io.github.muntashirakon.adb.AdbDaemon
import java.io.File
import java.security.KeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class B9xIndependentActivationTest {
    @Test
    fun pairsOnlyWithTheDaemonsCodeThenConnectsAsShell() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        B9xIndependentActivation.initialize(context)
        // The object keeps the first context it was given (an earlier test's application may
        // have started it), and reads its identity from that context's files.
        val active = B9xIndependentActivation::class.java.getDeclaredField("context").apply { isAccessible = true }
            .get(B9xIndependentActivation) as Context
        provideIdentity(File(active.noBackupFilesDir, "adb_identity"))
        // The daemon is built with the code 482913, and 482914 differs by one digit, so only the
        // second pair call may succeed.
        AdbDaemon("482913").use { daemon ->
            B9xIndependentActivation.pair(daemon.pairingPort(), "482914")
            assertEquals("配对失败，请重新打开配对码页面并检查端口和配对码", settled().message)
            B9xIndependentActivation.connect(daemon.connectPort())
            assertFalse(settled().connected)

            B9xIndependentActivation.pair(daemon.pairingPort(), "482913")
            assertEquals("配对成功，请返回启动服务", settled().message)
            B9xIndependentActivation.connect(daemon.connectPort())
            assertTrue(settled().connected)
            // single() fails unless exactly one service was opened.
            assertTrue(daemon.services.single().startsWith("shell:(id -u);"))
        }
    }

    private fun settled(): IndependentActivationState {
        val end = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 s; past the deadline the state is returned still busy and
        // the assertions judge it as it stands.
        while (B9xIndependentActivation.state.value.busy && System.currentTimeMillis() < end) Thread.sleep(20)
        return B9xIndependentActivation.state.value
    }

    /** AdbIdentity cannot make the certificate (its algorithm names are blanked), so the JDK's keytool does. */
    private fun provideIdentity(directory: File) {
        directory.mkdirs()
        val store = File(directory, "identity.p12")
        val keytool = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "adb",
            "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=test", "-storetype", "PKCS12", "-keystore", store.path, "-storepass", "secret")
            .redirectErrorStream(true).start()
        // The output is read to its end before waitFor, so keytool cannot stall on a full pipe.
        keytool.inputStream.readBytes()
        assertEquals(0, keytool.waitFor())
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
        // The RSA private key goes out in its encoded PKCS#8 form and the certificate in DER; the
        // PKCS12 store is deleted afterwards.
        File(directory, "client.pk8").writeBytes(keys.getKey("adb", "secret".toCharArray()).encoded)
        File(directory, "client.crt").writeBytes(keys.getCertificate("adb").encoded)
        store.delete()
    }
}
