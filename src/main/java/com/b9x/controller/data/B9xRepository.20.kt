package com.b9x.controller.data

import com.b9x.controller.b9x.model.CoolerDeviceCatalog
import com.b9x.controller.b9x.model.FlydigiDeviceProfiles
import com.b9x.controller.data.preferences.B9xPreferences
import com.b9x.controller.data.preferences.B9xSavedDevice
import com.b9x.controller.data.preferences.B9xUserSettings
import java.util.Locale
import kotlinx.coroutines.flow.StateFlow

class B9xRepository {
    private val preferences = B9xPreferences()
    private val settings: StateFlow<B9xUserSettings> = preferences.settings
    /**
     * Combines the configured channel with the one derived from the advertised name, and a null or
     * unknown name still yields a channel.
     */
    private fun channelForDeviceName(name: String?): String {
        val advertisedChannel = FlydigiDeviceProfiles.channelForAdvertisedName(name)
        return CoolerDeviceCatalog.resolveIdentityChannel(settings.value.deviceChannel, advertisedChannel)
    }

    // The active device is matched by id first, then by the last connected address.
    private fun activeSavedDevice(source: B9xUserSettings = settings.value): B9xSavedDevice? =
        source.savedDevices.find { it.id == source.activeDeviceId }
            ?: source.savedDevices.find { it.bleAddress.equals(source.lastDeviceAddress, ignoreCase = true) }

    private fun rememberActiveDeviceBinding(
        address: String?,
        name: String?,
        hardwareMac: String? = null,
        explicitDeviceId: String? = null
    ) {
        // Demo mode never records real devices.
        if (settings.value.demoModeEnabled) return
        // An unusable address leaves settings and preferences untouched.
        val bleAddress = validSavedAddress(address) ?: return
        val source = settings.value
        // A blank name falls back to the active device's name, then the last name, then the
        // default. Because of this, a reconnect without an advertised name keeps the known one.
        val resolvedName = when {
            !name.isNullOrBlank() -> name
            else -> activeSavedDevice(source)?.name ?: source.lastDeviceName ?: fallbackDeviceName()
        }
        val channel = channelForDeviceName(resolvedName)
        val hardwareMatch = hardwareMac
            ?.takeIf { it.isNotBlank() }
            ?.let { targetMac ->
                source.savedDevices.find { device -> device.hardwareMac.equals(targetMac, ignoreCase = true) }
            }
        val explicitExisting = explicitDeviceId
            ?.let { targetId ->
                source.savedDevices.find { device -> device.id == targetId }
            }
        val ordinaryAddressExisting = source.savedDevices.find { device ->
            device.bleAddress.equals(bleAddress, ignoreCase = true)
        }
        val fallbackActive = activeSavedDevice(source)
        val ordinaryExisting = explicitExisting
            ?: ordinaryAddressExisting
            ?: fallbackActive
        val existing = if (hardwareMatch != null) {
            // A controller with a stable hardware identity owns its remembered slot
            // regardless of ordinary BLE address changes.
            hardwareMatch
        } else {
            ordinaryExisting
        }
        // With no hardware or explicit match, `existing` can be the active device from
        // `fallbackActive`, so a new address takes over that slot's id instead of creating a new
        // entry. Only when nothing matches does the uppercased address become the id.
        val id = when {
            hardwareMatch != null -> hardwareMatch.id
            explicitDeviceId != null -> explicitDeviceId
            existing != null -> existing.id
            else -> bleAddress.uppercase(Locale.ROOT)
        }
        // Compared against the settings before the update. This flag decides both whether
        // device-scoped fields are reset and whether the write goes through the reload path.
        val deviceChanged = source.activeDeviceId != id
        val saved = B9xSavedDevice(
            id = id,
            bleAddress = bleAddress.uppercase(Locale.ROOT),
            name = resolvedName,
            channel = channel,
            hardwareMac = hardwareMac ?: existing?.hardwareMac,
            nickname = existing?.nickname,
            logicalMode = existing?.logicalMode
                ?: source.softwareThermalMode.takeIf {
                    // A device with no stored mode inherits the current software thermal mode only
                    // when it is the active id or the last address. Any other device starts at -1.
                    source.activeDeviceId == id || source.lastDeviceAddress.equals(bleAddress, ignoreCase = true)
                } ?: -1,
            rememberedAtMs = System.currentTimeMillis()
        )
        val nextDevices = source.savedDevices
            .filterNot {
                // Any entry sharing the id, the address or a non-blank hardware MAC with `saved`
                // is dropped before `saved` is appended last. The list therefore holds one entry
                // per such identity.
                it.id == id ||
                    it.bleAddress.equals(bleAddress, ignoreCase = true) ||
                    (saved.hardwareMac?.isNotBlank() == true && it.hardwareMac.equals(saved.hardwareMac, ignoreCase = true))
            } + saved
        // The default is kept only while it still names a different remembered device.
        val defaultId = source.defaultDeviceId
            ?.takeIf { candidateId ->
                source.savedDevices.find { it.id == candidateId }?.let { previousDefault ->
                    previousDefault.bleAddress.equals(bleAddress, ignoreCase = true) ||
                        (
                            !saved.hardwareMac.isNullOrBlank() &&
                                previousDefault.hardwareMac.equals(saved.hardwareMac, ignoreCase = true)
                        )
                } != true &&
                    nextDevices.any { it.id == candidateId }
            }
            ?: id
        // An "auto" channel carries no profile, so the current device channel picks it. The same
        // rule keeps `deviceChannel` unchanged below.
        val profile = FlydigiDeviceProfiles.fromChannel(
            channel.takeIf { it != "auto" } ?: source.deviceChannel
        )
        updateSettings {
            val nextSettings = it.copy(
                lastDeviceAddress = saved.bleAddress,
                lastDeviceName = saved.name,
                savedDevices = nextDevices,
                activeDeviceId = id,
                defaultDeviceId = defaultId,
                deviceChannel = channel.takeIf { value -> value != "auto" } ?: it.deviceChannel,
                softwareThermalMode = saved.logicalMode
            )
            // The reset runs before sanitizing, so automation targets are checked against the
            // fields the new device will actually use.
            val scoped = if (deviceChanged) resetDeviceScopedFields(nextSettings) else nextSettings
            val sanitized = sanitizeAutomationTargetsForProfile(scoped, profile)
            // Auto-freeze is forced off for profiles without freeze support, whatever the saved
            // settings held.
            if (profile.supportsFreeze) sanitized else sanitized.copy(autoFreezeEnabled = false)
        }
        val write: suspend () -> Unit = {
            preferences.rememberDevice(
                saved.bleAddress,
                saved.name,
                saved.channel,
                saved.hardwareMac,
                id,
                clearPrevious = true
            )
        }
        // When the device changes, profile safety is persisted only from `onApplied` after the
        // scoped reload. For the same device, it follows the write directly.
        if (deviceChanged) {
            persistAndReloadDeviceScope(
                expectedDeviceId = id,
                write = write,
                onApplied = { persistDeviceProfileSafety(profile) }
            )
        } else {
            persistSetting { write() }
            persistDeviceProfileSafety(profile)
        }
    }

    /**
     * Unlike `rememberActiveDeviceBinding`, this matches only by address. It never reuses the
     * active device's slot or merges by hardware MAC, so a different address yields a separate
     * entry.
     */
    private fun rememberExplicitNewDevice(address: String, name: String?) {
        val bleAddress = validSavedAddress(address) ?: return
        val source = settings.value
        val resolvedName = name?.takeIf { it.isNotBlank() } ?: fallbackDeviceName()
        val channel = channelForDeviceName(resolvedName)
        val existing = source.savedDevices.firstOrNull { it.bleAddress.equals(bleAddress, ignoreCase = true) }
        // A new device's id is its uppercased address, for example "aa:bb:cc:dd:ee:ff" becomes
        // "AA:BB:CC:DD:EE:FF". Matching stays case-insensitive.
        val id = existing?.id ?: bleAddress.uppercase(Locale.ROOT)
        val changed = source.activeDeviceId != id
        val saved = B9xSavedDevice(
            id = id,
            bleAddress = bleAddress.uppercase(Locale.ROOT),
            name = resolvedName,
            channel = channel,
            hardwareMac = existing?.hardwareMac,
            nickname = existing?.nickname,
            logicalMode = existing?.logicalMode ?: -1,
            rememberedAtMs = System.currentTimeMillis()
        )
        // Only id and address collisions are removed here. Entries sharing a hardware MAC stay.
        val nextDevices = source.savedDevices.filterNot {
            it.id == id || it.bleAddress.equals(bleAddress, ignoreCase = true)
        } + saved
        val profile = FlydigiDeviceProfiles.fromChannel(channel.takeIf { it != "auto" } ?: source.deviceChannel)
        // The default device is set only when none exists, so adding a device never replaces an
        // existing default.
        updateSettings {
            val nextSettings = it.copy(
                lastDeviceAddress = saved.bleAddress,
                lastDeviceName = saved.name,
                savedDevices = nextDevices,
                activeDeviceId = id,
                defaultDeviceId = it.defaultDeviceId ?: id,
                deviceChannel = channel.takeIf { value -> value != "auto" } ?: it.deviceChannel,
                softwareThermalMode = saved.logicalMode
            )
            val scoped = if (changed) resetDeviceScopedFields(nextSettings) else nextSettings
            val sanitized = sanitizeAutomationTargetsForProfile(scoped, profile)
            if (profile.supportsFreeze) sanitized else sanitized.copy(autoFreezeEnabled = false)
        }
        val write: suspend () -> Unit = {
            preferences.rememberDevice(
                saved.bleAddress,
                saved.name,
                saved.channel,
                saved.hardwareMac,
                id,
                clearPrevious = true
            )
        }
        // Same ordering as in `rememberActiveDeviceBinding`: a changed device persists through the
        // scoped reload, and profile safety runs once it has been applied.
        if (changed) {
            persistAndReloadDeviceScope(
                expectedDeviceId = id,
                write = write,
                onApplied = { persistDeviceProfileSafety(profile) }
            )
        } else {
            persistSetting { write() }
            persistDeviceProfileSafety(profile)
        }
    }

}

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

private data class CurveSyncCapture(
    val desiredCurve: List<B9xFanCurvePoint>,
    val controllerGeneration: Long,
    val userGeneration: Long,
    val settings: B9xUserSettings
)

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

private data class AutoFreezeTickResult(
    val primaryActive: Boolean,
    val linkActive: Boolean,
    val holdActive: Boolean,
    val pendingResume: Boolean,
    val lastBrakeAtMs: Long,
    val lastClearAtMs: Long
)

enum class AuditRunState {
    IDLE,
    RUNNING,
    COMPLETED,
    FAILED
}
