package com.b9x.controller.data

import android.os.SystemClock
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.redmagic.RedMagicProtocol
import com.b9x.controller.redmagic.RedMagicState
import kotlin.Pair
import kotlinx.coroutines.flow.MutableStateFlow

class B9xRepository {
    private val _deviceState = MutableStateFlow(B9xDeviceState())
    private lateinit var redMagicState: RedMagicState
    private var redMagicTemp1015RawC: Float? = null
    private var redMagicTemp1015AtMs: Long = 0L
    private var redMagicTemp1014C: Float? = null
    private var redMagicTemp1014AtMs: Long = 0L
    private var redMagicManualConfirmedElapsedMs: Long = 0L

    private lateinit var settings: kotlinx.coroutines.flow.StateFlow<B9xUserSettings>
    private var redMagicSwitchKey: Pair<Int, Int>? = null

    fun redMagicSoftwareLevelSatisfied(level: Int): Boolean {
        // A pending switch key, an unready device or an unsafe light write always reports the
        // level as unmet.
        if (!isRedMagicDevice() || !_deviceState.value.ready || redMagicSwitchKey != null || !redMagicLightWriteSafe()) return false
        // Levels are clamped to 1..11. Level 11 means overclock or freeze; levels 1..10 match
        // zero-based presets, so level 3 needs preset 2.
        val target = level.coerceIn(1, 11)
        if (target == 11) return _deviceState.value.freezeMode || redMagicState.overclock == true
        val reportedPreset = if (RedMagicProtocol.supportsNewTelemetryChannel(selectedRedMagicChannel())) {
            if (settings.value.demoModeEnabled) {
                // In demo mode the requested preset counts without confirmation.
                _deviceState.value.manualPresetRequested
            } else {
                // A reported preset only counts within 30 s of its confirmation.
                val reported = _deviceState.value.reportedManualPreset
                val reportedAt = redMagicManualConfirmedElapsedMs
                // A zero timestamp means no confirmation yet, so the age becomes Long.MAX_VALUE
                // and the check fails.
                val age = if (reportedAt > 0L) SystemClock.elapsedRealtime() - reportedAt else Long.MAX_VALUE
                reported?.takeIf { age in 0L until 30_000L }
            }
        } else {
            redMagicState.manualIndex
        }
        // If overclock or smart mode is on, the manual preset does not match.
        return redMagicState.overclock != true &&
            redMagicState.smart != true &&
            reportedPreset == target - 1
    }

    private fun resetRedMagicTemperatureSources() {
        redMagicTemp1014C = null
        redMagicTemp1014AtMs = 0L
        redMagicTemp1015RawC = null
        redMagicTemp1015AtMs = 0L
    }

    private fun redMagicCanonicalColdTemperature(channel: String, now: Long = System.currentTimeMillis()): Float? {
        // Readings older than 12 s are ignored.
        val xiao = redMagicTemp1014C?.takeIf {
            redMagicTemp1014AtMs > 0L && now - redMagicTemp1014AtMs <= 12_000L
        }
        val raw = redMagicTemp1015RawC?.takeIf {
            redMagicTemp1015AtMs > 0L && now - redMagicTemp1015AtMs <= 12_000L
        }
        return if (RedMagicProtocol.supportsNewTelemetryChannel(channel)) {
            // Raw reading minus a fixed 6 °C offset, accepted only within -40..80 °C.
            redMagicTemp1015RawC?.minus(6.0f)
                ?.takeIf { it in -40.0f..80.0f }
                ?: xiao
        } else {
            // Older channels prefer the 1014 reading and fall back to the 1015 value without the
            // offset.
            xiao ?: raw
        }
    }

}
