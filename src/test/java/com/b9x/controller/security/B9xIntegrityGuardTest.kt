/*
 * Calls B9xIntegrityGuard.verify on the Robolectric application context of this test build and
 * expects it to report not ok.
 */
package com.b9x.controller.security

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class B9xIntegrityGuardTest {
    @Test
    fun aBuildWithoutTheOfficialSignerIsRefused() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Pins the package name of the test build, so a package change shows up here before the
        // verify result is checked.
        assertEquals("com.example.controller", context.packageName)
        val result = B9xIntegrityGuard.verify(context)
        assertFalse(result.ok)
    }
}
