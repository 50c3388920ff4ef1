package com.b9x.controller.data

import android.content.Context
import android.net.Uri
import android.util.Base64
import com.b9x.controller.b9x.model.CoolerDeviceCatalog
import com.b9x.controller.b9x.model.FlydigiCoolerModel
import com.b9x.controller.blacksharklegacy.Br52Protocol
import com.b9x.controller.br62.Br62Protocol
import com.b9x.controller.data.preferences.B9xPreferences
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.data.preferences.toPortableBackupJson
import com.b9x.controller.media.B9xDeviceMediaFormat
import com.b9x.controller.redmagic.RedMagicProtocol
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.util.UUID

class B9xRepository(
    private val appContext: Context,
    private val preferences: B9xPreferences,
    private val settings: StateFlow<B9xUserSettings>,
    private val portableAuxPrefs: List<String>,
) {
    /** Exports the user settings, embedded media and auxiliary preferences as portable backup JSON. */
    suspend fun exportPortableSettings(): String {
        val currentSettings = settings.value
        return JSONObject(
            currentSettings.toPortableBackupJson(
                B9xRuntimeLog.enabled.value,
            ),
        ).apply {
            val images = JSONObject()
            putBackupMedia(images, "customBackground", currentSettings.customBackgroundUri, currentSettings.customBackgroundMediaType)
            // Device image types are detected from the file content, while background types come
            // from the stored settings.
            putBackupMedia(images, "customDevice", currentSettings.customDeviceImageUri, backupDeviceMediaType(currentSettings.customDeviceImageUri))
            putBackupMedia(images, "popupBackground", currentSettings.connectionPopup.backgroundUri, currentSettings.connectionPopup.backgroundMediaType)
            putBackupMedia(images, "popupDevice", currentSettings.connectionPopup.deviceImageUri, backupDeviceMediaType(currentSettings.connectionPopup.deviceImageUri))
            // The embeddedMedia key appears only when at least one media file could be read.
            if (images.length() > 0) put("embeddedMedia", images)
            // If the device-scoped export throws or is not valid JSON, the key is left out and the
            // rest of the backup is still produced.
            runCatching { put("deviceScopedSettings", org.json.JSONObject(preferences.exportDeviceScopedSettingsJson())) }
            put("auxiliaryPreferences", JSONObject().apply {
                portableAuxPrefs.forEach { prefsName -> put(prefsName, sharedPreferencesSnapshot(prefsName)) }
            })
        }.toString(2)
    }

    private fun backupDeviceMediaType(raw: String?): String = try {
        val uri = raw ?: return "image"
        val parsed = Uri.parse(uri)
        val header = ByteArray(32)
        // Reads at most the first 32 bytes for format detection; a null stream counts as zero
        // bytes read.
        val count = (if (parsed.scheme == "file") FileInputStream(File(requireNotNull(parsed.path))) else appContext.contentResolver.openInputStream(parsed))
            ?.use { it.read(header) } ?: 0
        // read returns -1 on an empty stream, so the count is clamped before trimming the header.
        // Any failure while opening or reading falls back to "image".
        if (B9xDeviceMediaFormat.detect(header.copyOf(count.coerceAtLeast(0)), appContext.contentResolver.getType(parsed), parsed.lastPathSegment) == B9xDeviceMediaFormat.Kind.VIDEO) {
            "video"
        } else {
            "image"
        }
    } catch (_: Throwable) {
        "image"
    }

    private fun putBackupMedia(target: JSONObject, key: String, uri: String?, mediaType: String?) {
        val bytes = readBackupMedia(uri) ?: return
        target.put(key, JSONObject().apply {
            put("mediaType", mediaType)
            put("dataBase64", Base64.encodeToString(bytes, Base64.NO_WRAP))
        })
    }

    private fun sharedPreferencesSnapshot(name: String): JSONObject {
        val values = appContext.getSharedPreferences(name, Context.MODE_PRIVATE).all
        return JSONObject().apply {
            values.forEach { (key, rawValue) ->
                val encoded = JSONObject()
                when (rawValue) {
                    is Boolean -> encoded.put("type", "boolean").put("value", rawValue)
                    is Int -> encoded.put("type", "int").put("value", rawValue)
                    is Long -> encoded.put("type", "long").put("value", rawValue)
                    is Float -> encoded.put("type", "float").put("value", rawValue)
                    is String -> encoded.put("type", "string").put("value", rawValue)
                    is Set<*> -> encoded.put("type", "strings").put("value", JSONArray(rawValue.filterIsInstance<String>().sorted()))
                    else -> return@forEach
                }
                put(key, encoded)
            }
        }
    }

    private fun restoreSharedPreferencesSnapshot(name: String, source: JSONObject): Boolean = runCatching {
        // The file is cleared first, so a restore replaces every existing key, and keys with an
        // unknown type are lost.
        val editor = appContext.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear()
        source.keys().forEach { key ->
            val encoded = source.optJSONObject(key) ?: return@forEach
            when (encoded.optString("type")) {
                "boolean" -> editor.putBoolean(key, encoded.optBoolean("value"))
                "int" -> editor.putInt(key, encoded.optInt("value"))
                "long" -> editor.putLong(key, encoded.optLong("value"))
                "float" -> editor.putFloat(key, encoded.optDouble("value").toFloat())
                "string" -> editor.putString(key, encoded.optString("value"))
                "strings" -> {
                    val values = encoded.optJSONArray("value") ?: JSONArray()
                    // Blank entries are dropped, and duplicates collapse into one entry in the
                    // set.
                    editor.putStringSet(key, (0 until values.length()).mapNotNull { index -> values.optString(index).takeIf(String::isNotBlank) }.toSet())
                }
            }
        }
        // commit writes synchronously and reports success; any exception during the restore also
        // yields false.
        editor.commit()
    }.getOrDefault(false)

    private fun restoreBackupMedia(root: JSONObject, key: String, fileName: String): String? {
        val images = root.optJSONObject("embeddedMedia") ?: return null
        val image = images.optJSONObject(key) ?: return null
        // A missing or blank payload returns null from the whole function.
        val data = image.optString("dataBase64", "").ifBlank { return null }
        return runCatching {
            val bytes = Base64.decode(data, Base64.DEFAULT)
            // Embedded media larger than 32 MiB is not restored.
            if (bytes.size > 33_554_432) return null
            val fileSuffix = if (image.optString("mediaType") == "video") ".video" else ""
            // A random suffix gives each restore a new file name, so earlier restored files are
            // never overwritten. The ".video" suffix marks video content.
            val target = File(appContext.filesDir, "${fileName}_${UUID.randomUUID()}$fileSuffix")
            target.outputStream().use { it.write(bytes) }
            Uri.fromFile(target).toString()
        }.getOrNull()
    }

    private fun normalizeImportedMediaUri(uri: String?): String? {
        if (uri.isNullOrBlank()) return null
        val parsed = runCatching { Uri.parse(uri) }.getOrNull() ?: return null
        return when {
            parsed.scheme.equals("file", ignoreCase = true) -> parsed.path?.takeIf { File(it).exists() }?.let { uri }
            else -> uri
        }
    }

    private fun restoreEmbeddedBackupMedia(
        raw: String,
        restored: B9xUserSettings,
    ): B9xUserSettings {
        return runCatching {
            val root = JSONObject(raw)
            // Only "image" or "video" is accepted; anything else keeps the type already in the
            // restored settings.
            val importedBackgroundType = root.optJSONObject("embeddedMedia")
                ?.optJSONObject("customBackground")
                ?.optString("mediaType", restored.customBackgroundMediaType)
                ?.takeIf { it in setOf("image", "video") }
                ?: restored.customBackgroundMediaType
            val restoredBackground = restoreBackupMedia(
                root,
                "customBackground",
                if (importedBackgroundType == "video") "custom_background_video" else "custom_background_image",
            )
            val restoredDevice = restoreBackupMedia(root, "customDevice", "custom_device_image")
            // When no media is embedded, local file URIs are kept only if those files still exist.
            val restoredPopupBackground = restoreBackupMedia(
                root,
                "popupBackground",
                if (restored.connectionPopup.backgroundMediaType == "video") "connection_popup_background_video" else "connection_popup_background_image",
            )
            val restoredPopupDevice = restoreBackupMedia(root, "popupDevice", "connection_popup_device_image")
            restored.copy(
                customBackgroundUri = restoredBackground ?: normalizeImportedMediaUri(restored.customBackgroundUri),
                customBackgroundMediaType = importedBackgroundType,
                customDeviceImageUri = restoredDevice ?: normalizeImportedMediaUri(restored.customDeviceImageUri),
                connectionPopup = restored.connectionPopup.copy(
                    backgroundUri = restoredPopupBackground ?: normalizeImportedMediaUri(restored.connectionPopup.backgroundUri),
                    deviceImageUri = restoredPopupDevice ?: normalizeImportedMediaUri(restored.connectionPopup.deviceImageUri),
                ),
            )
        }.getOrElse { restored }
    }

    /**
     * Checks whether a restored channel fits the saved device name.
     * The auto channel and a missing name always match.
     */
    private fun importedChannelMatchesName(channel: String, name: String?): Boolean {
        if (channel == "auto" || name.isNullOrBlank()) return true
        return when (FlydigiCoolerModel.fromChannel(channel)) {
            FlydigiCoolerModel.B9X -> name.contains("B9X", ignoreCase = true)
            FlydigiCoolerModel.B6X -> name.contains("B6X", ignoreCase = true)
            FlydigiCoolerModel.B7X -> name.contains("B7X", ignoreCase = true)
            FlydigiCoolerModel.B8X -> name.contains("B8X", ignoreCase = true)
            FlydigiCoolerModel.BLACKSHARK_5_PRO ->
                Br52Protocol.SCAN_NAMES.any { it.equals(name.trim(), ignoreCase = true) }
            FlydigiCoolerModel.BLACKSHARK_6_PRO ->
                Br62Protocol.looksLikeBr62Name(name) &&
                    !RedMagicProtocol.looksLikeRedMagicName(name)
            FlydigiCoolerModel.REDMAGIC_5_PRO,
            FlydigiCoolerModel.REDMAGIC_6_PRO,
            FlydigiCoolerModel.REDMAGIC_6_PRO_PLUS,
            FlydigiCoolerModel.REDMAGIC_8_PRO ->
                RedMagicProtocol.channelFromName(name) == CoolerDeviceCatalog.baseChannel(channel)
            FlydigiCoolerModel.UNSELECTED -> true
        }
    }

}
