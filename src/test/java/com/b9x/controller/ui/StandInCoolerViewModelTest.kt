package com.b9x.controller.ui

import android.Manifest
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.b9x.controller.B9xApplication
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.standin.StandInCoolers
import androidx.datastore.preferences.core.edit
import com.b9x.controller.data.preferences.b9xDataStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Started with a stand-in cooler, the app discovers it, connects, shows its state and reads a mode set from the screen back. */
@RunWith(RobolectricTestRunner::class)
class StandInCoolerViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<B9xApplication>()
    /** The repository times some waits by System.currentTimeMillis, which Robolectric leaves on the wall clock: the looper's clock moves with it. */
    private fun idle() = repeat(60) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /** The preference store is one per process: what these runs saved is cleared for the tests after them. */
    @After
    fun clearSavedSettings() = runBlocking { app.b9xDataStore.edit { it.clear() }; Unit }

    private fun connectedTo(family: String): MainViewModel {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val cooler = StandInCoolers.install(family)
        val vm = MainViewModel(app)
        vm.startDeviceDiscovery()
        idle()
        vm.connectDiscoveredDevice(vm.discoveredDevices.value.single { it.address == cooler.address }.address)
        idle()
        assertEquals(BleConnectionState.READY, vm.connectionState.value)
        return vm
    }

    @Test
    fun br52ManualPresetIsReportedBack() {
        val vm = connectedTo("br52")
        assertEquals(0, vm.repository.deviceState.value.reportedSmartPreset)
        vm.setManualPreset(2)
        idle()
        assertEquals(2, vm.repository.deviceState.value.reportedManualPreset)
    }

    @Test
    fun redMagicManualPresetIsReportedBack() {
        val vm = connectedTo("redmagic")
        assertEquals(0, vm.repository.deviceState.value.reportedManualPreset)
        vm.setManualPreset(3)
        idle()
        assertEquals(3, vm.repository.deviceState.value.reportedManualPreset)
    }
}
