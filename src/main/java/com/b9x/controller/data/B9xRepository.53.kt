package com.b9x.controller.data

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.b9x.controller.B9xBranding
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.FlydigiCoolerModel
import com.b9x.controller.b9x.model.FlydigiDeviceProfiles
import com.b9x.controller.data.preferences.B9xPreferences
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.data.preferences.parsePortableBackup
import com.b9x.controller.data.preferences.parsePortableRuntimeLogEnabled
import com.b9x.controller.redmagic.RedMagicDesktopMode
import com.b9x.controller.ui.B9xPopupVideoPoster
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import org.json.JSONObject

class B9xRepository(appContext: Context) {
    private val appContext = appContext.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private val preferences = B9xPreferences(this.appContext)
    /**
     * value is B9xUserSettings() until preferences first emit.
     */
    private val settings = preferences.settings.stateIn(
        CoroutineScope(Dispatchers.Main + SupervisorJob()),
        SharingStarted.WhileSubscribed(5_000),
        B9xUserSettings()
    )
    private val redMagicDesktopStore = RedMagicDesktopMode.Store(preferences)
    private val redMagicDesktopSync = RedMagicDesktopMode.Sync(
        appContext = this.appContext,
        scheduleRetry = { scheduleRedMagicDesktopRetry() },
    )
    /**
     * Each name is restored only if "auxiliaryPreferences" holds an object under it.
     */
    private val portableAuxPrefs = listOf(
        B9xXposedPrefs.FILE, B9xPerGameOverlay.FILE, B9xBranding.FILE, B9xUpdateManager.IGNORE_PREFS,
        "ui_state", "b9x_tile_overlays", "b9x_cloud_credentials"
    )

    private val _deviceState = MutableStateFlow(B9xDeviceState())
    private val _freezeDesired = MutableStateFlow<Boolean?>(null)
    private fun reconcileImportedDeviceBinding(
        current: B9xUserSettings,
        imported: B9xUserSettings,
    ): B9xUserSettings {
        // A valid current device stays bound; imported devices not already known are appended.
        validSavedAddress(current.lastDeviceAddress)?.let { currentAddress ->
            val knownIds = current.savedDevices
                .flatMap { listOf(it.id, it.bleAddress.uppercase()) }
                .toSet()
            // Known devices match by id or by upper-cased BLE address. Current entries come first,
            // so when the merged list is cut to 32, imported entries are dropped first.
            return imported.copy(
                lastDeviceAddress = currentAddress,
                lastDeviceName = current.lastDeviceName ?: imported.lastDeviceName,
                savedDevices = (current.savedDevices + imported.savedDevices
                    .filterNot { it.id in knownIds || it.bleAddress.uppercase() in knownIds })
                    .take(32),
                activeDeviceId = current.activeDeviceId ?: imported.activeDeviceId,
                defaultDeviceId = current.defaultDeviceId ?: imported.defaultDeviceId,
                deviceChannel = current.deviceChannel,
            )
        }
        // With no valid address in either the current or the imported settings, the binding is
        // cleared instead of pointing at an unusable address.
        val importedAddress = validSavedAddress(imported.lastDeviceAddress) ?: return imported.copy(
            lastDeviceAddress = null,
            lastDeviceName = null,
        )
        val importedName = imported.lastDeviceName?.trim()?.ifBlank { null }
        return imported.copy(
            lastDeviceAddress = importedAddress,
            lastDeviceName = importedName,
            deviceChannel = if (importedChannelMatchesName(imported.deviceChannel, importedName))
                imported.deviceChannel else "auto",
        )
    }

    suspend fun importPortableSettings(json: String): Boolean {
        val current = settings.value
        // Both parses must succeed before anything is written, so malformed JSON returns false and
        // leaves every setting untouched.
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return false
        val imported = parsePortableBackup(current, json) ?: return false
        val restoredMedia = restoreEmbeddedBackupMedia(json, imported)
        when {
            // Poster extraction failures are ignored; any non-video background removes the old
            // poster.
            restoredMedia.connectionPopup.backgroundMediaType == "video" ->
                restoredMedia.connectionPopup.backgroundUri?.let {
                    runCatching { B9xPopupVideoPoster.extract(appContext, Uri.parse(it)) }
                }
            else -> B9xPopupVideoPoster.clear(appContext)
        }
        // Keep the currently bound device instead of the one stored in the backup.
        val currentBinding = reconcileImportedDeviceBinding(current, restoredMedia)
        val restoredRuntimeLog = parsePortableRuntimeLogEnabled(json, B9xRuntimeLog.enabled.value)
        // Only one of Super Island, native island and enhanced notification stays enabled,
        // in that order of precedence.
        val expectedSettings = when {
            currentBinding.superIslandEnabled -> currentBinding.copy(
                nativeIslandEnabled = false, enhancedNotification = false,
            )
            currentBinding.nativeIslandEnabled -> currentBinding.copy(
                superIslandEnabled = false, enhancedNotification = false,
            )
            currentBinding.enhancedNotification -> currentBinding.copy(
                superIslandEnabled = false, nativeIslandEnabled = false,
            )
            else -> currentBinding
        }
        val importedSettings = sanitizeAutomationTargetsForProfile(expectedSettings)
        // The active saved device takes the top-level thermal mode so the two copies agree.
        val committed = importedSettings.copy(
            savedDevices = importedSettings.savedDevices.map { device ->
                if (device.id == importedSettings.activeDeviceId) device.copy(
                    softwareThermalMode = importedSettings.softwareThermalMode
                ) else device
            }
        )
        updateSettings { committed }
        val importedProfile = FlydigiDeviceProfiles.fromChannel(committed.deviceChannel)
        // Anything other than a supported, non-B8X profile with memory overclock on gives null
        // rather than false, so no freeze state is demanded.
        _freezeDesired.value = if (committed.overclockMemoryEnabled && importedProfile.supportsFreeze &&
            importedProfile.model != FlydigiCoolerModel.B8X
        ) true else null
        preferences.applyPortableSettings(committed)
        root.optJSONObject("deviceScopedSettings")?.let {
            preferences.importDeviceScopedSettingsJson(it.toString())
        }
        root.optJSONObject("auxiliaryPreferences")?.let { auxiliaryPreferences ->
            portableAuxPrefs.forEach { name ->
                auxiliaryPreferences.optJSONObject(name)?.let { restoreSharedPreferencesSnapshot(name, it) }
            }
            runCatching { B9xBranding.applyStoredLauncherAlias(appContext) }
            // This runs on the main looper after the auxiliary files are restored. The desktop
            // mode is only released or requested when the stored wish differs from the synced one.
            handler.post {
                val desired = redMagicDesktopStore.desired(_deviceState.value.address)
                if (desired != redMagicDesktopSync.desired) {
                    if (desired == null) redMagicDesktopSync.release() else redMagicDesktopSync.request(desired)
                    synchronizeRedMagicDesktopMode()
                }
            }
        }
        // A live connection keeps its own address and name; only an idle state shows the imported
        // device.
        if (!_deviceState.value.connected && committed.lastDeviceAddress != null) {
            _deviceState.value = _deviceState.value.copy(
                address = committed.lastDeviceAddress,
                deviceName = committed.lastDeviceName ?: fallbackDeviceName()
            )
        }
        B9xRuntimeLog.setEnabled(appContext, restoredRuntimeLog)
        if (committed.autoReconnect && committed.lastDeviceAddress != null && !_deviceState.value.connected) {
            // Settings and connection state are checked again when the callback fires, because
            // either may have changed during the 250 ms delay.
            handler.postDelayed({
                if (settings.value.autoReconnect && !_deviceState.value.connected && !connectionAttemptActive()) {
                    resumeSavedConnection()
                }
            }, 250L)
        }
        return true
    }
}
