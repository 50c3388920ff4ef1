/*
 * Tests B9xKeepAliveAccessibilityService in two ways. Events sent to it change
 * B9xForegroundAppSignal only for window-state changes, and unbinding clears the signal. isEnabled
 * reports true only once the system's enabled accessibility services setting contains this
 * service's flattened component name.
 */
package com.b9x.controller.service

import android.content.ComponentName
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import androidx.test.core.app.ApplicationProvider
import com.b9x.controller.automation.B9xForegroundAppSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class B9xKeepAliveAccessibilityServiceTest {
    @Test
    fun frontWindowReachesTheForegroundSignalUntilUnbound() {
        // The signal is cleared first, so a package left by an earlier test cannot satisfy the
        // asserts.
        B9xForegroundAppSignal.clear()
        val service = Robolectric.setupService(B9xKeepAliveAccessibilityService::class.java)
        // A click event names a package but leaves the signal empty.
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED).apply { packageName = "com.other" })
        assertNull(B9xForegroundAppSignal.snapshot().packageName)
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = "com.game" })
        assertEquals("com.game", B9xForegroundAppSignal.snapshot().packageName)
        // Unbinding clears the package that the window-state event set.
        service.onUnbind(null)
        assertNull(B9xForegroundAppSignal.snapshot().packageName)
    }

    @Test
    fun enabledOnlyWhenTheSystemListNamesThisService() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Flattened component name, the form the system setting stores for each entry.
        val self = ComponentName(context, B9xKeepAliveAccessibilityService::class.java).flattenToString()
        assertFalse(B9xKeepAliveAccessibilityService.isEnabled(context))
        // Another entry comes first in the colon-separated list, so isEnabled must find this
        // service among several entries.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "other/.Service:$self")
        assertTrue(B9xKeepAliveAccessibilityService.isEnabled(context))
    }
}
