package com.b9x.controller.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.b9x.controller.data.preferences.B9xConnectionPopupSettings
import com.b9x.controller.data.preferences.B9xPreferences
import com.b9x.controller.data.preferences.B9xSurfaceDisplaySettings
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.data.preferences.normalized
import com.b9x.controller.service.B9xConnectionOverlayController
import com.b9x.controller.service.B9xConnectionService
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Built from the application context only, so the repository never keeps an Activity alive through
 * preferences or the overlay controller.
 */
class B9xRepository private constructor(context: Context) {
    private val preferences = B9xPreferences(context.applicationContext)
    private val connectionOverlay = B9xConnectionOverlayController(context.applicationContext)
    /**
     * Bound to the main looper so overlay calls made from any thread run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var externalPopupActive = false
    val settings: StateFlow<B9xUserSettings> = _settings.asStateFlow()

    fun setEnhancedNotification(value: Boolean) {
        // Enabling one mode clears the other two. Disabling it leaves them as they were, so all
        // three can end up false.
        val current = settings.value
        // The system integration modes exclude each other.
        val next = current.copy(
            enhancedNotification = value,
            nativeIslandEnabled = if (value) false else current.nativeIslandEnabled,
            superIslandEnabled = if (value) false else current.superIslandEnabled
        )
        // The same computed value goes into state and storage, so the two always hold the same
        // three flags.
        updateSettings { next }
        persistSetting {
            // All three flags are written in one call, so the stored combination matches the one
            // held in memory.
            preferences.setSystemIntegrationMode(
                next.enhancedNotification,
                next.nativeIslandEnabled,
                next.superIslandEnabled
            )
        }
        B9xConnectionService.requestInProcessRefresh()
    }

    fun setNativeIslandEnabled(value: Boolean) {
        val current = settings.value
        // The system integration modes exclude each other.
        val next = current.copy(
            nativeIslandEnabled = value,
            enhancedNotification = if (value) false else current.enhancedNotification,
            superIslandEnabled = if (value) false else current.superIslandEnabled
        )
        updateSettings { next }
        persistSetting {
            preferences.setSystemIntegrationMode(
                next.enhancedNotification,
                next.nativeIslandEnabled,
                next.superIslandEnabled
            )
        }
        B9xConnectionService.requestInProcessRefresh()
    }

    fun setSuperIslandEnabled(value: Boolean) {
        val current = settings.value
        // The system integration modes exclude each other.
        val next = current.copy(
            superIslandEnabled = value,
            enhancedNotification = if (value) false else current.enhancedNotification,
            nativeIslandEnabled = if (value) false else current.nativeIslandEnabled
        )
        updateSettings { next }
        persistSetting {
            preferences.setSystemIntegrationMode(
                next.enhancedNotification,
                next.nativeIslandEnabled,
                next.superIslandEnabled
            )
        }
        B9xConnectionService.requestInProcessRefresh()
    }

    fun setDisconnectSurfaceBehavior(value: String) {
        // Any value other than "hide" or "keep" is stored as "hide", so "remove" becomes "hide".
        val behavior = if (value in setOf(
                "hide",
                "keep"
            )
        ) value else "hide"
        updateSettings { it.copy(disconnectSurfaceBehavior = behavior) }
        persistSetting { preferences.setDisconnectSurfaceBehavior(behavior) }
        B9xConnectionService.requestInProcessRefresh()
    }

    fun setBackgroundStablePriority(value: Boolean) {
        updateSettings { it.copy(backgroundStablePriority = value) }
        persistSetting { preferences.setBackgroundStablePriority(value) }
        B9xConnectionService.requestInProcessRefresh()
    }

    fun setSurfaceDisplay(value: B9xSurfaceDisplaySettings) {
        // Normalizing once here means state and storage both get the normalized value.
        val normalized = value.normalized()
        updateSettings { it.copy(surfaceDisplay = normalized) }
        persistSetting { preferences.setSurfaceDisplay(normalized) }
        B9xConnectionService.requestInProcessRefresh()
    }

    fun setConnectionPopup(value: B9xConnectionPopupSettings) {
        val normalized = value.normalized()
        updateSettings { it.copy(connectionPopup = normalized) }
        persistSetting { preferences.setConnectionPopup(normalized) }
        // Hiding when either switch is off stops an overlay from staying on screen after it is
        // turned off.
        if (!normalized.enabled || !normalized.externalEnabled) {
            handler.post { connectionOverlay.hide() }
            externalPopupActive = false
        }
    }
}
