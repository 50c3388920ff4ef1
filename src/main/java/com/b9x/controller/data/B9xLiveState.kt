/*
 * Defines B9xLiveState, the value snapshot of connection, fan, temperature, audit and demo data,
 * whose defaults describe a disconnected hardware device, along with AuditRunState for its audit
 * status. The remaining types are private to the file and bundle values: telemetry reads, audio
 * bands, curve-sync captures, demo frames, ESP-NOW delivery routes, lighting and automation
 * projections, and auto-freeze tick results. ProjectionEngineState alone has var fields, so one
 * instance can be changed in place between frames.
 */
package com.b9x.controller.data

import com.b9x.controller.b9x.model.CoolerDeviceCatalog
import com.b9x.controller.b9x.model.FlydigiDeviceProfiles
import com.b9x.controller.data.preferences.B9xPreferences
import com.b9x.controller.data.preferences.B9xSavedDevice
import com.b9x.controller.data.preferences.B9xUserSettings
import java.util.Locale
import kotlinx.coroutines.flow.StateFlow


/**
 * As a data class it compares field by field, and copy() gives an updated snapshot. The defaults
 * mean status "Disconnected", two fans, empty rotation and byte lists, and a zero telemetry time.
 */
data class B9xLiveState(
    val connected: Boolean = false,
    val demoMode: Boolean = false,
    val simulationMode: SimulationMode = SimulationMode.HARDWARE,
    val simulationStage: SimulationStage = SimulationStage.IDLE,
    val simulationMessage: String? = null,
    val simulationPresetName: String? = null,
    val status: String = "Disconnected",
    val lastError: String = "",
    val bleName: String = "",
    val bleAddress: String = "",
    val channel: String = "auto",
    val fanCount: Int = 2,
    val targetRotations: List<Int> = emptyList(),
    val actualRotations: List<Int> = emptyList(),
    val statusBytes: List<Int> = emptyList(),
    val primaryFreeze: Boolean = false,
    val primaryWe: Boolean = false,
    val primaryMo: Boolean = false,
    val primaryTempC: Float? = null,
    val linkFreeze: Boolean = false,
    val linkWe: Boolean = false,
    val linkMo: Boolean = false,
    val linkTempC: Float? = null,
    val lastAudit: AuditFinding? = null,
    val thermalEntries: List<ThermalReadbackEntry> = emptyList(),
    val detectedDeviceNames: List<String> = emptyList(),
    val telemetryUpdatedAtInstantMs: Long = 0L,
    val lastAuditAtInstantMs: Long? = null,
    val lastAuditMessage: String = "",
    val lastAuditStatus: AuditRunState = AuditRunState.IDLE,
    val lastRemoteFanCountInstantMs: Long? = null,
    val lastRemoteFanCountWasAuthoritative: Boolean = false,
    val demoViewTimeMs: Long = 0L
)

private data class AuditHistoryPoint(
    val atMs: Long,
    val config: String,
    val raw: String
)

/**
 * Unlike B9xLiveState, this holder makes lastError, canActuals and both flag sets nullable, so a
 * snapshot can leave them absent.
 */
private data class TelemetrySnapshot(
    val connected: Boolean,
    val status: String,
    val lastError: String?,
    val fanCount: Int,
    val targets: List<Int>,
    val actuals: List<Int>,
    val canActuals: List<Int>?,
    val bytes: List<Int>,
    val primary: DeviceStateFlags?,
    val link: DeviceStateFlags?
)

/**
 * The defaults describe silence: zero level, zero bands, zero beat strength and detected false,
 * with the tempo set at 120.
 */
private data class LiveAudioBands(
    val level: Float = 0f,
    val bass: Float = 0f,
    val mid: Float = 0f,
    val treble: Float = 0f,
    val bpm: Float = 120f,
    val beatStrength: Float = 0f,
    val detected: Boolean = false
)

private data class SyncedCurveResponse(
    val overrides: Map<Int, Int>,
    val unmatchedEntries: List<ThermalReadbackEntry>,
    val matched: Boolean
)

/**
 * Pairs the wanted curve with the controller and user generation counters and the settings as they
 * were when the capture was made.
 */
private data class CurveSyncCapture(
    val desiredCurve: List<B9xFanCurvePoint>,
    val controllerGeneration: Long,
    val userGeneration: Long,
    val settings: B9xUserSettings
)

/**
 * actuals is an IntArray, so the generated equals and hashCode compare that array by reference:
 * two frames with the same fan values in different arrays are unequal.
 */
private data class DemoSyntheticFrame(
    val actuals: IntArray,
    val primary: DeviceStateFlags,
    val link: DeviceStateFlags,
    val temps: LinkedHashMap<String, Float>,
    val thermalLevels: Map<String, Int>,
    val thermalEntries: List<ThermalReadbackEntry>
)

private data class DemoCurveLogEvent(
    val elapsedSeconds: Double,
    val text: String
)

/**
 * Sealed, so a when over it knows Direct and Bridge are the only cases. Bridge adds a bridge MAC
 * and a channel number to the same target, command, label and optional request id that Direct has.
 */
private sealed class EspNowDeliveryCommand {
    data class Direct(
        val command: B9xCommand,
        val targetMac: String,
        val label: String,
        val requestId: Long?
    ) : EspNowDeliveryCommand()

    data class Bridge(
        val bridgeMac: String,
        val targetMac: String,
        val channel: Int,
        val command: B9xCommand,
        val label: String,
        val requestId: Long?
    ) : EspNowDeliveryCommand()
}

/**
 * Only action is required; without an rgb list, rgb stays null and the summary defaults to empty.
 */
private data class AudioProjection(
    val action: B9xAction,
    val rgb: List<String>? = null,
    val summary: String = ""
)

/**
 * Holds mutable animation state carried between projection frames. The four wave phases start 0.35
 * apart.
 */
private data class ProjectionEngineState(
    var phase: Double = 0.0,
    var wavePhases: MutableList<Double> = mutableListOf(0.0, 0.35, 0.7, 1.05),
    var chaseIndex: Int = 0,
    var strobeOn: Boolean = true,
    var lastEffectMode: Int = -1,
    var lastSequenceIndex: Int = 0,
    var lastAudioSignature: String = ""
)

private data class ReactiveLightingProjection(
    val rgb: List<String>,
    val phase: Double
)

private data class ReactiveLightingPayload(
    val rgb: List<String>,
    val trigger: Boolean,
    val summary: String
)

private data class AutomationProjection(
    val commands: List<B9xCommand>,
    val summary: String
)

/**
 * Records which sides are active, whether a hold or a resume is pending, and the times of the last
 * brake and the last clear.
 */
private data class AutoFreezeTickResult(
    val primaryActive: Boolean,
    val linkActive: Boolean,
    val holdActive: Boolean,
    val pendingResume: Boolean,
    val lastBrakeAtMs: Long,
    val lastClearAtMs: Long
)

/**
 * IDLE is the default of lastAuditStatus in B9xLiveState.
 */
enum class AuditRunState {
    IDLE,
    RUNNING,
    COMPLETED,
    FAILED
}
