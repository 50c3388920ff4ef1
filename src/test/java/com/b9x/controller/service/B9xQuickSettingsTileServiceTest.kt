package com.b9x.controller.service

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.b9x.controller.B9xApplication
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.data.B9xRepository
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class B9xQuickSettingsTileServiceTest {
    /** The demo starts once the settings store, on its own thread, has saved the switch: waits in real time too. */
    private fun idleUntilReady(repository: B9xRepository) = repeat(40) {
        if (repository.connectionState.value == BleConnectionState.READY) return
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    @Test
    fun clickDisconnectsALiveCoolerAndConnectsAnIdleOne() {
        val repository = ApplicationProvider.getApplicationContext<B9xApplication>().repository
        repository.setDemoModeEnabled(true)
        idleUntilReady(repository)
        assertEquals(BleConnectionState.READY, repository.connectionState.value)
        // The demo cooler is ready for commands, as a real one is at READY.
        assertEquals(true, repository.deviceState.value.ready)
        val tile = Robolectric.setupService(B9xQuickSettingsTileService::class.java)
        tile.onClick()
        assertEquals(BleConnectionState.DISCONNECTED, repository.connectionState.value)
        tile.onClick()
        idleUntilReady(repository)
        assertEquals(BleConnectionState.READY, repository.connectionState.value)
    }
}
