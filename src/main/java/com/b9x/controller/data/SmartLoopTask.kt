package com.b9x.controller.data

import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.redmagic.RedMagicProtocol

/**
 * SMART fan loop for the 5 Pro: writes a fan value derived from the phone's battery
 * temperature and re-arms every 2 s while this generation is current, the link is
 * ready and the device stays in SMART. On any mismatch it stops re-arming.
 */
class SmartLoopTask(
    private val generation: Int,
    private val repository: B9xRepository,
) : Runnable {
    override fun run() {
        // Any early return skips the postDelayed below and ends the loop; a changed generation
        // retires this one.
        if (generation != repository.redMagic5ProSmartGeneration) return
        if (!repository.activeBackendIsRedMagic()) return
        if (!RedMagicProtocol.is5ProChannel(repository.selectedRedMagicChannel())) return
        if (!repository.redMagicClient.isReady) return
        if (repository._connectionState.value != BleConnectionState.READY) return
        val currentMode = repository._deviceState.value.runMode
        if (currentMode != B9xRunMode.SMART) return

        repository.phoneBatteryTemperatureC()?.let { batteryC ->
            val fanRaw = RedMagicProtocol.official5ProSmartFanRaw(batteryC)
                .coerceIn(40, 80)
            if (repository.redMagicClient.has("1012")) {
                repository.redMagicClient.enqueueWrite("1012", byteArrayOf(fanRaw.toByte()))
            }
        }
        // This re-posts even when no temperature is read or "1012" is absent, so those cases retry
        // after 2 s.
        repository.handler.postDelayed(this, 2_000L)
    }
}
