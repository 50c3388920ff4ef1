package com.b9x.controller.service

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.b9x.controller.B9xApplication
import com.b9x.controller.ble.BleConnectionState
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class B9xQuickSettingsTileServiceTest {
    @Test
    fun clickDisconnectsALiveCoolerAndConnectsAnIdleOne() {
        val repository = ApplicationProvider.getApplicationContext<B9xApplication>().repository
        repository.setDemoModeEnabled(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(BleConnectionState.READY, repository.connectionState.value)
        // The demo cooler is ready for commands, as a real one is at READY.
        assertEquals(true, repository.deviceState.value.ready)
        val tile = Robolectric.setupService(B9xQuickSettingsTileService::class.java)
        tile.onClick()
        assertEquals(BleConnectionState.DISCONNECTED, repository.connectionState.value)
        tile.onClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(BleConnectionState.READY, repository.connectionState.value)
    }
}
