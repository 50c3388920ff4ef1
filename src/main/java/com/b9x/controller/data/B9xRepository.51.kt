package com.b9x.controller.data

import android.content.Context
import android.net.Uri
import com.b9x.controller.data.preferences.B9xPreferences
import com.b9x.controller.data.preferences.B9xUserSettings
import java.io.File

class B9xRepository(context: Context) {

    private val appContext = context.applicationContext

    private val preferences = B9xPreferences(appContext)

    fun setMotionSettings(
        animationEnabled: Boolean,
        listAnimationEnabled: Boolean,
        predictiveBackEnabled: Boolean,
        popEnterFromRight: Boolean,
        transitionAnimType: String,
        popTransitionAnimType: String,
        predictivePopAnimType: String,
        transitionAnimDuration: Int,
        popTransitionAnimDuration: Int,
        predictivePopAnimDuration: Int
    ) {
        // Durations are clamped to 0..1200, so 1500 becomes 1200 and -50 becomes 0; the same
        // clamped values go to memory and to storage.
        val normalizedTransitionDuration = transitionAnimDuration.coerceIn(0, 1_200)
        val normalizedPopTransitionDuration = popTransitionAnimDuration.coerceIn(0, 1_200)
        val normalizedPredictivePopDuration = predictivePopAnimDuration.coerceIn(0, 1_200)
        updateSettings {
            it.copy(
                transPagePopEnabled = !animationEnabled,
                animationEnabled = animationEnabled,
                listAnimationEnabled = listAnimationEnabled,
                predictiveBackEnabled = predictiveBackEnabled,
                popEnterFromRight = popEnterFromRight,
                transitionAnimType = transitionAnimType,
                popTransitionAnimType = popTransitionAnimType,
                predictivePopAnimType = predictivePopAnimType,
                transitionAnimDuration = normalizedTransitionDuration,
                popTransitionAnimDuration = normalizedPopTransitionDuration,
                predictivePopAnimDuration = normalizedPredictivePopDuration
            )
        }
        persistSetting {
            preferences.setMotionSettings(
                animationEnabled = animationEnabled,
                listAnimationEnabled = listAnimationEnabled,
                predictiveBackEnabled = predictiveBackEnabled,
                popEnterFromRight = popEnterFromRight,
                transitionAnimType = transitionAnimType,
                popTransitionAnimType = popTransitionAnimType,
                predictivePopAnimType = predictivePopAnimType,
                transitionAnimDuration = normalizedTransitionDuration,
                popTransitionAnimDuration = normalizedPopTransitionDuration,
                predictivePopAnimDuration = normalizedPredictivePopDuration
            )
        }
    }

    fun setCustomBackgroundUri(value: String?) {
        setCustomBackground(value, "image")
    }

    fun setCustomBackground(value: String?, mediaType: String = "image") {
        // A null or blank value clears the background.
        val normalized = value?.takeIf { it.isNotBlank() }
        // The match is exact and case-sensitive, so "Video" or an unknown type falls back to
        // "image".
        val normalizedType = if (mediaType == "video") "video" else "image"
        updateSettings {
            it.copy(
                customBackgroundUri = normalized,
                customBackgroundType = if (normalized == null) "image" else normalizedType
            )
        }
        persistSetting { preferences.setCustomBackground(normalized, normalizedType) }
    }

    fun setCustomDeviceImageUri(value: String?) {
        val normalized = value?.takeIf { it.isNotBlank() }
        updateSettings { it.copy(customDeviceImageUri = normalized) }
        persistSetting { preferences.setCustomDeviceImageUri(normalized) }
    }

    fun setOrientationMode(value: String) {
        // The match is case-sensitive, so any other value, including "Portrait", falls back to
        // "system".
        val normalized = if (value in setOf("system", "portrait", "landscape")) value else "system"
        updateSettings { it.copy(orientationMode = normalized) }
        persistSetting { preferences.setOrientationMode(normalized) }
    }

    fun setOverclockWarningAcknowledged(value: Boolean) {
        updateSettings { it.copy(overclockWarningAcknowledged = value) }
        persistSetting { preferences.setOverclockWarningAcknowledged(value) }
    }

    /** Reads a file or content URI of at most 32 MiB; null when missing, too large or unreadable. */
    private fun readBackupMedia(uriText: String?): ByteArray? {
        if (uriText.isNullOrBlank()) return null
        // Any exception, such as a malformed URI, a revoked permission or an IO failure, becomes
        // null instead of propagating.
        return runCatching {
            val uri = Uri.parse(uriText)
            // File sizes are checked before reading, but content streams have no size up front, so
            // they are read in full and only the final check rejects anything over 32 MiB.
            when (uri.scheme?.lowercase()) {
                "file" -> uri.path?.let(::File)
                    ?.takeIf { it.exists() && it.isFile && it.length() <= 32L * 1024L * 1024L }
                    ?.readBytes()
                "content" -> appContext.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                else -> null
            }
        }.getOrNull()?.takeIf { it.size <= 32 * 1024 * 1024 }
    }

}
