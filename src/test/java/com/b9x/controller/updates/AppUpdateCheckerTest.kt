package com.b9x.controller.updates

import android.app.Activity
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.b9x.controller.clickText
import com.b9x.controller.closeAppScreens
import com.b9x.controller.i18n.UiStrings
import com.b9x.controller.openAppScreens
import com.b9x.controller.screenTexts
import com.b9x.controller.ui.SettingsSearchIndex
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
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AppUpdateCheckerTest {
    /**
     * Serves version 341 while the checker reports 340 installed, so the release is newer.
     */
    private val server = UpdateServerStandIn(updateManifest(341))
    private val storage = PreferenceUpdateStorage(ApplicationProvider.getApplicationContext<Context>())
    // The policy allows no port but 443, so the manifest URL has none and the stand-in's CONNECT
    // tunnel, set as the JVM's HTTPS proxy, carries the connection to its port.
    private val route = server.route()

    @After
    fun tearDown() {
        closeAppScreens()
        // Restores the previous default SSL socket factory and clears the proxy properties before
        // the server goes away.
        route.close()
        server.close()
    }

    /**
     * The application id matches the manifest's, and the Unconfined dispatcher runs the fetch in
     * the caller until its first suspension.
     */
    private fun checker(url: String = "https://updates.example/version.json") = AppUpdateChecker(
        manifestUrl = url, storage = storage, currentVersionCode = 340, applicationId = "com.example.controller.x",
        fetcher = HttpsAppUpdateFetcher(), dispatcher = Dispatchers.Unconfined,
    )

    /**
     * Returns the first state that is not Checking; waiting more than 20 seconds throws a timeout
     * instead of hanging the run.
     */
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

        // The second fetch is answered 304, so the equal Available state can only come from the
        // cached body.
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
        // Only the promotion URL's host changes, so rejecting the manifest comes from that host
        // alone.
        server.manifest = updateManifest(341).replace("pan.xunlei.com", "pan.evilxunlei.com")
        assertEquals(AppUpdateState.Failed(true), checker().settle { check(manual = true) })
        // The valid manifest is restored so that the status 500 is the only cause of the second
        // failure.
        server.manifest = updateManifest(341)
        server.status = 500
        assertEquals(AppUpdateState.Failed(true), checker().settle { check(manual = true) })
    }

    @Test
    fun aManifestUrlWithAPortOtherThan443IsNeverFetched() {
        assertFalse(AppUpdatePolicy.isManifestUrl("https://127.0.0.1:${server.port}/version.json"))
        assertTrue(AppUpdatePolicy.isManifestUrl("https://127.0.0.1:443/version.json"))
        assertEquals(AppUpdateState.Failed(true), checker("https://127.0.0.1:${server.port}/version.json").settle { check(manual = true) })
        // A last status of 0 shows that no request reached the server.
        assertEquals(0, server.lastStatus)
    }

    @Test
    fun theStandInReleaseShowsAtStartLaterClosesItAboutUsOffersItAgainToIgnoreAndAnOlderOneIsUpToDate() {
        val activity = openAppScreens().get()
        activity.awaitText("v341")
        // Either note is accepted, since the language shown depends on the locale.
        assertTrue(activity.screenTexts().toString(), "Fixes" in activity.screenTexts() || "修复" in activity.screenTexts())
        activity.clickText(UiStrings.text("稍后"))
        assertFalse("v341" in activity.screenTexts())
        activity.clickText(UiStrings.text("设置"))
        activity.clickText(UiStrings.text(SettingsSearchIndex.pageTitle("about_us")))
        activity.clickText(UiStrings.text(SettingsSearchIndex.pageTitle("about_version_update")))
        val check = UiStrings.text("检查更新")
        activity.clickText(check)
        activity.awaitText("v341")
        activity.clickText(UiStrings.text("忽略此版本"))
        assertFalse("v341" in activity.screenTexts())
        // Reading this test's storage sees the app's dismissal, so both use the same preferences.
        assertEquals(341, storage.read().ignoredVersion)
        // 339 is below the installed 340, so the next check must report up to date.
        server.manifest = updateManifest(339)
        activity.clickText(check)
        activity.awaitText(UiStrings.text("当前已是最新版本"))
    }

    /**
     * Polls every 50 ms for up to 20 seconds (20_000_000_000 ns), idling the main looper so posted
     * UI work runs; on timeout, check fails with the text and everything on screen.
     */
    private fun Activity.awaitText(text: String) {
        val end = System.nanoTime() + 20_000_000_000L
        while (text !in screenTexts()) {
            check(System.nanoTime() < end) { "$text: ${screenTexts()}" }
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
    }
}
