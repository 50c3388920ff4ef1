/*
 * Starts MainActivity on Robolectric, runs the main looper and checks that the first screen's
 * semantics texts include the integrity-failure message looked up through UiStrings; on failure
 * the assertion message lists every text shown.
 */
package com.b9x.controller

import com.b9x.controller.i18n.UiStrings
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnTheIntegrityScreenWhenTheSignerIsNotTheOfficialOne() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.screenTexts().toString(), UiStrings.text("应用完整性校验失败") in activity.screenTexts())
    }
}
