/*
 * Stores the controller's settings in one Preferences DataStore and converts between stored text
 * and typed values. Saved devices are kept as a JSON array string, per-device settings as a JSON
 * object string keyed by device id, and each light profile as a pipe-separated string nested
 * inside those. The decoders clamp, filter or replace bad values, so readers get bounded fields
 * even from damaged text. B9xPreferences exposes the settings Flow and suspend setters that hand
 * their values to named edit helpers. A scoped write resolves the active device, reads its entry
 * (seeded from the flat legacy keys while no device has one), transforms it and re-encodes the
 * whole map.
 */
package com.b9x.controller.data.preferences

import android.bluetooth.BluetoothAdapter
import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.b9x.controller.b9x.model.CoolerDeviceCatalog
import com.b9x.controller.b9x.model.FlydigiDeviceProfiles
import com.b9x.controller.redmagic.RedMagicProtocol
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

/**
 * The preferencesDataStore delegate keeps a single DataStore for this file name in the process, so
 * every read and edit in this file works on the same store and sees the others' writes.
 */
internal val Context.b9xDataStore: DataStore<Preferences> by preferencesDataStore(name = "b9x_preferences")

/**
 * Snapshot of the catalog's supported channels, taken once when this file's top-level values are
 * first initialised.
 */
private val SUPPORTED_DEVICE_CHANNELS = CoolerDeviceCatalog.supportedChannels

/**
 * Allowed metric names for surface display fields. normalizedMetric and normalizedOrder filter
 * against this set, and since "connection" is not in it, they rewrite that word to "mode" before
 * checking.
 */
val B9X_SURFACE_METRIC_KEYS = setOf("mode", "cooler", "hot", "fan", "output", "wind", "target", "battery")
/**
 * Allowed button actions for the surface layouts; normalizeSurfaceActions keeps only entries found
 * here.
 */
val B9X_SURFACE_ACTION_KEYS = setOf("connection", "mode", "smart", "manual", "custom", "battery", "target", "freeze", "light")

/**
 * Forwards to the catalog so all channel strings stored by this file pass through the same
 * normalisation.
 */
internal fun normalizeDeviceChannel(raw: String?): String =
    CoolerDeviceCatalog.normalizeChannel(raw)

/**
 * Forwards to the catalog's base-channel lookup; this file only passes the raw value through.
 */
internal fun baseDeviceChannel(raw: String?): String =
    CoolerDeviceCatalog.baseChannel(raw)

/**
 * Keeps only -1, 100, 101 and 102 and turns anything else into -1, which logicalModeForChannel
 * treats as "no logical mode". Example: 4 becomes -1, 101 stays 101. This check ignores the
 * channel, so it is the weaker of the two filters.
 */
internal fun normalizeLogicalMode(raw: Int): Int =
    if (raw in setOf(-1, 100, 101, 102)) {
        raw
    } else {
        -1
    }

/**
 * Narrows a stored mode to what the channel's profile supports: 100 needs software battery
 * control, 101 a software cooler target, 102 software free frequency. Example: raw 101 on a
 * channel whose profile lacks a software cooler target returns -1, as does any raw value outside
 * the four accepted ones.
 */
internal fun logicalModeForChannel(channel: String?, raw: Int): Int {
    val mode = normalizeLogicalMode(raw)
    // Returns before the profile lookup, so -1 and every rejected value skip FlydigiDeviceProfiles
    // entirely.
    if (mode == -1) return -1
    val profile = FlydigiDeviceProfiles.fromChannel(channel)
    // Each accepted mode maps to exactly one capability flag; the else branch cannot be reached
    // after normalizeLogicalMode, but keeps the when exhaustive.
    val supported = when (mode) {
        100 -> profile.supportsSoftwareBatteryControl
        101 -> profile.supportsSoftwareCoolerTarget
        102 -> profile.supportsSoftwareFreeFrequency
        else -> false
    }
    return if (supported) mode else -1
}


/**
 * Maps an advertised device name to a channel id; the first matching rule wins, so order decides
 * the result. Edition rules for a family come before that family's plain rule. Example: a name
 * containing "B7X" plus one of the b7x_3 markers returns "b7x_3", while "B7X" alone returns "b7x".
 * A null name becomes empty through orEmpty and ends at "auto".
 */
internal fun channelFromDeviceName(name: String?): String {
    val value = name.orEmpty()
    // Checked first: when the catalog reports the channel resolved from the advertised name as
    // legacy, that channel is returned as is, or "auto" if the resolution gave null. Every later
    // rule only runs when this check fails.
    if (CoolerDeviceCatalog.isLegacyBlackShark(FlydigiDeviceProfiles.channelForAdvertisedName(name))) return FlydigiDeviceProfiles.channelForAdvertisedName(name) ?: "auto"
    // Each edition rule needs both the family code and one of two markers, one in Chinese script
    // and one in Latin letters, all compared ignoring case.
    if (value.contains("B6X", ignoreCase = true) && (value.contains("航海王", ignoreCase = true) || value.contains("ONE PIECE", ignoreCase = true))) return "b6x_1"
    if (value.contains("B6X", ignoreCase = true) && (value.contains("崩坏3", ignoreCase = true) || value.contains("HONKAI", ignoreCase = true))) return "b6x_2"
    if (value.contains("B7X", ignoreCase = true) && (value.contains("崩坏3", ignoreCase = true) || value.contains("HONKAI", ignoreCase = true))) return "b7x_2"
    if (value.contains("B7X", ignoreCase = true) && (value.contains("EVA", ignoreCase = true) || value.contains("EVANGELION", ignoreCase = true))) return "b7x_3"
    if (value.contains("B7X", ignoreCase = true) && (value.contains("镜流", ignoreCase = true) || value.contains("JINGLIU", ignoreCase = true))) return "b7x_4"
    if (value.contains("B7X", ignoreCase = true) && (value.contains("甘雨", ignoreCase = true) || value.contains("GANYU", ignoreCase = true))) return "b7x_5"
    // The b8x edition rules sit before the plain "B8X" rule below for the same reason as the
    // others: otherwise every b8x edition would collapse into "b8x".
    if (value.contains("B8X", ignoreCase = true) && (value.contains("EVA", ignoreCase = true) || value.contains("EVANGELION", ignoreCase = true))) return "b8x_3"
    if (value.contains("B8X", ignoreCase = true) && (value.contains("丹恒", ignoreCase = true) || value.contains("DANHENG", ignoreCase = true))) return "b8x_4"
    if (value.contains("B8X", ignoreCase = true) && value.contains("PANDAER", ignoreCase = true)) return "b8x_6"
    // Edition rules for b9x follow the same pattern and must also stay above the plain "B9X" rule.
    if (value.contains("B9X", ignoreCase = true) && (value.contains("昔涟", ignoreCase = true) || value.contains("CYRENE", ignoreCase = true))) return "b9x_10"
    if (value.contains("B9X", ignoreCase = true) && (value.contains("EVA", ignoreCase = true) || value.contains("EVANGELION", ignoreCase = true))) return "b9x_11"
    // Plain family rules are checked in order b6x, b7x, b8x, b9x, so a name that contains two
    // family codes takes the earlier one; for example a name with both "B6X" and "B9X" gives
    // "b6x".
    if (value.contains("B6X", ignoreCase = true)) return "b6x"
    if (value.contains("B7X", ignoreCase = true)) return "b7x"
    if (value.contains("B8X", ignoreCase = true)) return "b8x"
    if (value.contains("B9X", ignoreCase = true)) return "b9x"
    // Names that RedMagicProtocol recognises get their channel from that protocol. This runs only
    // after all family codes failed, so a name carrying a family code never reaches it.
    if (RedMagicProtocol.looksLikeRedMagicName(name)) return RedMagicProtocol.channelFromName(name)
    // These two edition rules come before the generic br62 rule below so that their names get the
    // edition channel and not plain "br62".
    if (value.contains("Fanren", ignoreCase = true) || value.contains("凡人", ignoreCase = true)) return "br62_fanren"
    if (value.contains("YuanShen", ignoreCase = true) || value.contains("Skirk", ignoreCase = true) || value.contains("丝柯克", ignoreCase = true) || value.contains("原神", ignoreCase = true)) return "br62_yuanshen"
    // Generic br62 match on any of four name fragments; "6Pro" and "6 Pro" are both listed because
    // contains matches exact text only.
    if (value.contains("BR62", ignoreCase = true) || value.contains("6 Pro", ignoreCase = true) || value.contains("6Pro", ignoreCase = true) || value.contains("MagCooler 6", ignoreCase = true)) return "br62"
    // Fallback for every unmatched name, including null and empty ones.
    return "auto"
}

/**
 * Serialises saved devices to a JSON array string, the format decodeSavedDevices reads. Channel
 * and logicalMode are normalised on the way out, and null hardwareMac or nickname is written as
 * JSON null so the key is still present. Example: an empty list encodes to "[]".
 */
internal fun encodeSavedDevices(devices: List<B9xSavedDevice>): String {
    val array = JSONArray()
    // distinctBy keeps the first device for each id and drops later duplicates, so list order
    // decides which copy survives.
    devices.distinctBy { it.id }.forEach { device ->
        array.put(
            JSONObject()
                .put("id", device.id)
                .put("bleAddress", device.bleAddress)
                .put("name", device.name)
                .put("channel", normalizeDeviceChannel(device.channel))
                .put("brand", device.brand)
                .put("model", device.model)
                .put("transport", device.transport)
                .put("backend", device.backend)
                .put("hardwareMac", device.hardwareMac ?: JSONObject.NULL)
                .put("nickname", device.nickname ?: JSONObject.NULL)
                .put("logicalMode", normalizeLogicalMode(device.logicalMode))
                .put("lastSeenAt", device.lastSeenAt)
        )
    }
    // The array's compact string form is what ends up under the SAVED_DEVICES key.
    return array.toString()
}

/**
 * Parses the saved-device JSON. Null or blank input gives an empty list. Entries that are not
 * objects or have an invalid Bluetooth address are skipped one by one, but a parse error of the
 * whole text loses every entry, because the outer runCatching returns an empty list.
 */
internal fun decodeSavedDevices(raw: String?): List<B9xSavedDevice> {
    if (raw.isNullOrBlank()) return emptyList()
    // Any exception from JSONArray construction or the loop ends here and becomes an empty list;
    // no partial list is returned.
    return runCatching {
        val array = JSONArray(raw)
        buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // The address is uppercased before validation because checkBluetoothAddress only
                // accepts upper-case hex pairs separated by colons, so "aa:bb:cc:dd:ee:ff" would
                // otherwise be rejected.
                val rawAddress = item.optString("bleAddress").trim().uppercase()
                // A throw from the address check counts as invalid instead of aborting the whole
                // decode.
                val validAddress = runCatching { BluetoothAdapter.checkBluetoothAddress(rawAddress) }.getOrDefault(false)
                if (!validAddress) continue
                // A missing or blank id falls back to the normalised address, so older entries
                // without ids still get a stable key.
                val id = item.optString("id").trim().ifBlank { rawAddress }
                // A blank name gets a fixed default label, which channelFromDeviceName below then
                // maps to "auto" unless it matches a rule.
                val name = item.optString("name").trim().ifBlank { "散热器" }
                // A stored channel wins; only a blank one is re-derived from the device name, and
                // both paths are normalised.
                val channel = normalizeDeviceChannel(item.optString("channel").takeIf { it.isNotBlank() } ?: channelFromDeviceName(name))
                // optString turns a stored JSON null into the text "null", so that text is
                // filtered out here; this is how the JSONObject.NULL written by encodeSavedDevices
                // comes back as a Kotlin null.
                val hardwareMac = item.optString("hardwareMac").takeIf { it.isNotBlank() && it != "null" }
                val nickname = item.optString("nickname").takeIf { it.isNotBlank() && it != "null" }
                // Unlike encoding, decoding also checks the mode against the device's channel
                // profile, so a mode the channel cannot use is read back as -1.
                val logicalMode = logicalModeForChannel(channel, item.optInt("logicalMode", -1))
                // Missing timestamps read as 0.
                val lastSeenAt = item.optLong("lastSeenAt", 0L)
                // Only the fields listed here are restored from the entry; anything else in the
                // object is not read.
                add(
                    B9xSavedDevice(
                        id = id,
                        bleAddress = rawAddress,
                        name = name,
                        channel = channel,
                        hardwareMac = hardwareMac,
                        nickname = nickname,
                        logicalMode = logicalMode,
                        lastSeenAt = lastSeenAt
                    )
                )
            }
        }.distinctBy { it.id }
    }.getOrDefault(emptyList())
}


/**
 * Bounds every field of a light profile. Mode is clamped to 0..400 and brightness to 0..100, but
 * an out-of-range speed is replaced by 5, not clamped: 200 becomes 5, not 115. Colours are split
 * on commas, non-integer tokens dropped and at most 64 kept; an empty result falls back to three
 * built-in values. Example: " 1, x ,2" becomes "1,2".
 */
fun B9xThermalLightProfile.normalized(): B9xThermalLightProfile {
    val safeMode = mode.coerceIn(0, 400)
    val safeSpeed = speed.takeIf { it in 0..115 } ?: 5
    val cleanColors = colors.split(',').mapNotNull { it.trim().toIntOrNull() }.take(64).ifEmpty { listOf(16711680, 16738816, 16776960) }.joinToString(",")
    return copy(
        mode = safeMode,
        speed = safeSpeed,
        colors = cleanColors,
        brightness = brightness.coerceIn(0, 100)
    )
}

/**
 * Writes the normalised profile as seven fields joined by "|", in the index order
 * decodeThermalLightProfile expects. Example: customEnabled true, lightOn true, mode 16, speed 5,
 * brightness 100, colorful false, colors "1,2" gives "true|true|16|5|100|false|1,2". Colours go
 * last and are separated by commas, so they never add a field.
 */
internal fun B9xThermalLightProfile.encode(): String {
    val clean = normalized()
    return listOf(
        clean.customEnabled,
        clean.lightOn,
        clean.mode,
        clean.speed,
        clean.brightness,
        clean.colorful,
        clean.colors
    ).joinToString("|")
}

/**
 * Reads the pipe format back. Null or blank text gives the constructor defaults; each missing or
 * unparsable field takes its own fallback, and the result is normalised. Booleans use the strict
 * parser, so only exact "true" or "false" count. Example: "true|false|abc" gives customEnabled
 * true, lightOn false, mode 16 (0x10), speed 5, brightness 100, colorful false and the default
 * colours.
 */
internal fun decodeThermalLightProfile(raw: String?): B9xThermalLightProfile {
    if (raw.isNullOrBlank()) return B9xThermalLightProfile()
    // The limit of 7 leaves any extra pipes inside the last part; those pieces then fail integer
    // parsing in normalized and are dropped from the colours.
    val parts = raw.split('|', limit = 7)
    return B9xThermalLightProfile(
        customEnabled = parts.getOrNull(0)?.toBooleanStrictOrNull() ?: false,
        lightOn = parts.getOrNull(1)?.toBooleanStrictOrNull() ?: true,
        mode = parts.getOrNull(2)?.toIntOrNull() ?: 0x10,
        speed = parts.getOrNull(3)?.toIntOrNull() ?: 0x05,
        brightness = parts.getOrNull(4)?.toIntOrNull() ?: 100,
        colorful = parts.getOrNull(5)?.toBooleanStrictOrNull() ?: false,
        colors = parts.getOrNull(6).orEmpty().ifBlank { "16711680,16738816,16776960" }
    ).normalized()
}

/**
 * JSON form of one device's scope. The key names must match those decodeDeviceScopedSettings
 * reads; a new scoped field needs the same name here, in the decoder, in legacyDeviceScope,
 * scopeFromUserSettings and writeScopeToLegacyMirror. Floats are written as Double so optDouble
 * reads them back, and light profiles are nested as their pipe strings.
 */
private fun B9xDeviceScopedSettings.toJson(): JSONObject =
    JSONObject()
        .put("autoRestoreMode", autoRestoreMode)
        .put("overclockMemoryEnabled", overclockMemoryEnabled)
        .put("rememberedSmartPreset", rememberedSmartPreset)
        .put("rememberedSmartPresetExplicit", rememberedSmartPresetExplicit)
        .put("rememberedManualPreset", rememberedManualPreset)
        .put("rememberedCustomCurve", rememberedCustomCurve)
        .put("rememberedB8xExpertTargetC", rememberedB8xExpertTargetC)
        .put("rememberedB8xExpertWindRpm", rememberedB8xExpertWindRpm)
        .put("automationMaster", automationMaster)
        .put("chargingAutomationEnabled", chargingAutomationEnabled)
        .put("chargingTargetMode", chargingTargetMode)
        .put("chargingTargetPreset", chargingTargetPreset)
        .put("chargingRestoreOnUnplug", chargingRestoreOnUnplug)
        .put("chargingShutdownOnUnplugIfAutoStarted", chargingShutdownOnUnplugIfAutoStarted)
        .put("chargingFullShutdownEnabled", chargingFullShutdownEnabled)
        .put("chargingFullShutdownDelayMinutes", chargingFullShutdownDelayMinutes)
        .put("gameAutomationEnabled", gameAutomationEnabled)
        .put("gamePackages", gamePackages)
        .put("gameTargetMode", gameTargetMode)
        .put("gameTargetPreset", gameTargetPreset)
        .put("batteryAutomationEnabled", batteryAutomationEnabled)
        .put("batteryHotThreshold", batteryHotThreshold.toDouble())
        .put("batteryRecoverThreshold", batteryRecoverThreshold.toDouble())
        .put("batteryTargetMode", batteryTargetMode)
        .put("batteryTargetPreset", batteryTargetPreset)
        .put("redMagicSoftwareCurve", redMagicSoftwareCurve)
        .put("batteryControlTargetC", batteryControlTargetC.toDouble())
        .put("batteryControlUpperC", batteryControlUpperC.toDouble())
        .put("batteryControlResponsePercent", batteryControlResponsePercent)
        .put("coolerControlTargetC", coolerControlTargetC.toDouble())
        .put("batteryThermalLight", batteryThermalLight.encode())
        .put("coolerThermalLight", coolerThermalLight.encode())
        .put("smartModeLight", smartModeLight.encode())
        .put("manualModeLight", manualModeLight.encode())
        .put("expertModeLight", expertModeLight.encode())
        .put("customModeLight", customModeLight.encode())
        .put("overclockModeLight", overclockModeLight.encode())
        .put("softwareSavedCurve", softwareSavedCurve)
        .put("softwareBaseMode", softwareBaseMode)
        .put("softwareBasePreset", softwareBasePreset)
        .put("manualOverrideSeconds", manualOverrideSeconds)

/**
 * Builds one device's scope from its JSON object, applying the same defaults and bounds as
 * legacyDeviceScope, so a value read from either source ends up in the same range. A null object,
 * such as one that optJSONObject could not find, gives the constructor defaults.
 */
private fun decodeDeviceScopedSettings(o: JSONObject?): B9xDeviceScopedSettings {
    // Target modes accept only 0, 1, 2, 4, 100 and 101; anything else takes the per-field default.
    // Example: 3 becomes 0, and 102 also falls back even though normalizeLogicalMode accepts it.
    fun mode(obj: JSONObject, key: String, default: Int): Int =
        when (val value = obj.optInt(key, default)) {
            0,
            1,
            2,
            4,
            100,
            101 -> value
            else -> default
        }
    // Checked after the local helper is declared but before any field is read.
    if (o == null) return B9xDeviceScopedSettings()
    // Read before the constructor because the upper bound below takes both its default and its
    // lower clamp from this value.
    val batteryControlTargetC = o.optDouble("batteryControlTargetC", 32.0).toFloat().coerceIn(20.0f, 49.5f)
    // Upper defaults to target + 1 and is clamped to [target + 0.5, 50]: target 32 with a stored
    // upper of 32.2 gives 32.5, and target 49.5 gives upper 50. Response steps: 70 → (70+10)/20 =
    // 4 → 80, 69 → 3 → 60. Light keys use a null fallback, so an absent key reaches
    // decodeThermalLightProfile as null and yields its defaults. softwareBaseMode and
    // softwareBasePreset are not clamped and default to -1.
    return B9xDeviceScopedSettings(
        autoRestoreMode = o.optBoolean("autoRestoreMode", true),
        overclockMemoryEnabled = o.optBoolean("overclockMemoryEnabled", false),
        rememberedSmartPreset = o.optInt("rememberedSmartPreset", 0).coerceIn(0, 2),
        rememberedSmartPresetExplicit = o.optBoolean("rememberedSmartPresetExplicit", false),
        rememberedManualPreset = o.optInt("rememberedManualPreset", 1).coerceIn(0, 9),
        rememberedCustomCurve = o.optString("rememberedCustomCurve", ""),
        rememberedB8xExpertTargetC = o.optInt("rememberedB8xExpertTargetC", 6).coerceIn(0, 16),
        rememberedB8xExpertWindRpm = o.optInt("rememberedB8xExpertWindRpm", 4_000).coerceIn(4_000, 5_500),
        automationMaster = o.optBoolean("automationMaster", true),
        chargingAutomationEnabled = o.optBoolean("chargingAutomationEnabled", false),
        chargingTargetMode = mode(o, "chargingTargetMode", 0),
        chargingTargetPreset = o.optInt("chargingTargetPreset", 0).coerceIn(0, 9),
        chargingRestoreOnUnplug = o.optBoolean("chargingRestoreOnUnplug", true),
        chargingShutdownOnUnplugIfAutoStarted = o.optBoolean("chargingShutdownOnUnplugIfAutoStarted", true),
        chargingFullShutdownEnabled = o.optBoolean("chargingFullShutdownEnabled", false),
        chargingFullShutdownDelayMinutes = o.optInt("chargingFullShutdownDelayMinutes", 10).coerceIn(1, 240),
        gameAutomationEnabled = o.optBoolean("gameAutomationEnabled", false),
        gamePackages = o.optString("gamePackages", ""),
        gameTargetMode = mode(o, "gameTargetMode", 0),
        gameTargetPreset = o.optInt("gameTargetPreset", 2).coerceIn(0, 9),
        batteryAutomationEnabled = o.optBoolean("batteryAutomationEnabled", false),
        batteryHotThreshold = o.optDouble("batteryHotThreshold", 40.0).toFloat().coerceIn(31.0f, 50.0f),
        batteryRecoverThreshold = o.optDouble("batteryRecoverThreshold", 37.0).toFloat().coerceIn(25.0f, 49.0f),
        batteryTargetMode = mode(o, "batteryTargetMode", 0),
        batteryTargetPreset = o.optInt("batteryTargetPreset", 2).coerceIn(0, 9),
        redMagicSoftwareCurve = o.optString("redMagicSoftwareCurve", ""),
        batteryControlTargetC = batteryControlTargetC,
        batteryControlUpperC = o.optDouble("batteryControlUpperC", (batteryControlTargetC + 1.0f).toDouble()).toFloat().coerceIn(batteryControlTargetC + 0.5f, 50.0f),
        // Rounded to the nearest step of 20, kept between 20 and 100.
        batteryControlResponsePercent = ((o.optInt("batteryControlResponsePercent", 60).coerceIn(20,100)+10)/20).coerceIn(1,5)*20,
        coolerControlTargetC = o.optDouble("coolerControlTargetC", 18.0).toFloat().coerceIn(-20.0f, 30.0f),
        batteryThermalLight = decodeThermalLightProfile(o.optString("batteryThermalLight", null)),
        coolerThermalLight = decodeThermalLightProfile(o.optString("coolerThermalLight", null)),
        smartModeLight = decodeThermalLightProfile(o.optString("smartModeLight", null)),
        manualModeLight = decodeThermalLightProfile(o.optString("manualModeLight", null)),
        expertModeLight = decodeThermalLightProfile(o.optString("expertModeLight", null)),
        customModeLight = decodeThermalLightProfile(o.optString("customModeLight", null)),
        overclockModeLight = decodeThermalLightProfile(o.optString("overclockModeLight", null)),
        softwareSavedCurve = o.optString("softwareSavedCurve", ""),
        softwareBaseMode = o.optInt("softwareBaseMode", -1),
        softwareBasePreset = o.optInt("softwareBasePreset", -1),
        manualOverrideSeconds = o.optInt("manualOverrideSeconds", 60).coerceIn(10, 600)
    )
}
/**
 * Decodes the id → scope map into a LinkedHashMap, keeping the order in which the JSON keys were
 * iterated. The map is mutable so updateActiveDeviceScope can replace an entry and re-encode it.
 * Null or blank text gives an empty map.
 */
internal fun decodeDeviceScopedSettingsMap(raw: String?): MutableMap<String, B9xDeviceScopedSettings> {
    val result = LinkedHashMap<String, B9xDeviceScopedSettings>()
    if (raw.isNullOrBlank()) return result
    // Entries decoded before a parse failure are kept.
    runCatching {
        // Malformed JSON throws here, so nothing is added and the empty map is returned.
        val root = JSONObject(raw)
        root.keys().forEach { key ->
            val id = key.trim()
            // Ids are trimmed and blank ones skipped; two keys that trim to the same id leave only
            // the later one. A value that is not an object decodes to default settings.
            if (id.isNotBlank()) result[id] = decodeDeviceScopedSettings(root.optJSONObject(id))
        }
    }
    return result
}

/**
 * Inverse of the decode above: each non-blank id maps to its scope's JSON object. An empty map
 * encodes to "{}".
 */
internal fun encodeDeviceScopedSettingsMap(values: Map<String, B9xDeviceScopedSettings>): String {
    val root = JSONObject()
    values.forEach { (id, settings) ->
        if (id.isNotBlank()) root.put(id, settings.toJson())
    }
    // Compact JSON text, the form stored under DEVICE_SCOPED_SETTINGS and returned by export.
    return root.toString()
}

/**
 * Bounds the popup texts and choices. Content mode must be "compact", "standard" or "custom" and
 * falls back to "standard". Title, subtitle and label are trimmed, then cut to 40, 100 and 12
 * characters; a blank label gets a fixed default. Background media type is "image" unless it is
 * "video". Example: a 50-character title keeps its first 40 characters.
 */
fun B9xConnectionPopupSettings.normalized(): B9xConnectionPopupSettings {
    val safeMode = contentMode.takeIf { it in setOf("compact", "standard", "custom") } ?: "standard"
    val safeTitle = customTitle.trim().take(40)
    val safeSubtitle = customSubtitle.trim().take(100)
    val safeLabel = primaryLabel.trim().take(12).ifBlank { "连接" }
    val safeType = backgroundMediaType.takeIf { it in setOf("image", "video") }
    return copy(contentMode = safeMode, customTitle = safeTitle, customSubtitle = safeSubtitle, primaryLabel = safeLabel, backgroundMediaType = safeType ?: "image")
}

/**
 * Keeps allowed actions in their given order, removes duplicates and caps the list at three.
 * Example: "light, mode, light, foo, smart" gives "light,mode,smart". When nothing survives, the
 * fallback is split and capped at three but not checked against the allowed set, so "" gives
 * "connection,mode,freeze".
 */
fun normalizeSurfaceActions(raw: String, fallback: String = "connection,mode,freeze"): String {
    val items = raw.split(',').map(String::trim).filter { it in B9X_SURFACE_ACTION_KEYS }.distinct().take(3)
    return (items.ifEmpty { fallback.split(',') }).take(3).joinToString(",")
}

/**
 * Same filtering for cycle modes, but with no limit on the count and only the five listed modes
 * allowed. Example: "target,smart,target,boost" gives "target,smart"; an empty result uses the
 * fallback order.
 */
fun normalizeSurfaceCycleModes(raw: String, fallback: String = "smart,manual,custom,battery,target"): String {
    val valid = setOf("smart", "manual", "custom", "battery", "target")
    return raw.split(',').map(String::trim).filter { it in valid }.distinct().ifEmpty { fallback.split(',') }.joinToString(",")
}

/**
 * Replaces the text "connection" with "mode" before the set check, so a stored "connection" metric
 * reads as "mode"; any other unknown value gets the caller's fallback.
 */
private fun normalizedMetric(metric: String, fallback: String): String =
    metric.replace("connection", "mode").takeIf { it in B9X_SURFACE_METRIC_KEYS } ?: fallback

/**
 * Applies the same rewrite to every item, then dedupes and keeps at most three. Example:
 * "connection,mode,fan,output" becomes "mode,mode,fan,output" after the rewrite and
 * "mode,fan,output" after dedupe.
 */
private fun normalizedOrder(order: String, fallback: String): String =
    order.split(",").map { it.trim().replace("connection", "mode") }.filter { it in B9X_SURFACE_METRIC_KEYS }.distinct().take(3).ifEmpty { fallback.split(",") }.joinToString(",")

/**
 * Brings every surface field into its allowed set, each with its own fallback. The progress metric
 * accepts only "fan" or "output". Button counts are clamped to 0..9 on their own, while the button
 * lists are capped at three entries by normalizeSurfaceActions, so the two values are not tied to
 * each other here.
 */
fun B9xSurfaceDisplaySettings.normalized(): B9xSurfaceDisplaySettings = copy(
    superIslandSmallMetric = normalizedMetric(superIslandSmallMetric, "fan"),
    superIslandBigLeftMetric = normalizedMetric(superIslandBigLeftMetric, "mode"),
    superIslandBigRightMetric = normalizedMetric(superIslandBigRightMetric, "fan"),
    superIslandDetailOrder = normalizedOrder(superIslandDetailOrder, "fan,cooler,output"),
    superIslandAodMetric = normalizedMetric(superIslandAodMetric, "mode"),
    superIslandProgressMetric = superIslandProgressMetric.takeIf { it in setOf("fan", "output") } ?: "fan",
    nativePrimaryMetric = normalizedMetric(nativePrimaryMetric, "cooler"),
    nativeDetailOrder = normalizedOrder(nativeDetailOrder, "fan,mode,output"),
    notificationPrimaryMetric = normalizedMetric(notificationPrimaryMetric, "mode"),
    notificationDetailOrder = normalizedOrder(notificationDetailOrder, "cooler,fan,output"),
    superIslandButtonCount = superIslandButtonCount.coerceIn(0, 9),
    superIslandButtons = normalizeSurfaceActions(superIslandButtons),
    superIslandCycleModes = normalizeSurfaceCycleModes(superIslandCycleModes),
    nativeButtonCount = nativeButtonCount.coerceIn(0, 9),
    nativeButtons = normalizeSurfaceActions(nativeButtons),
    nativeCycleModes = normalizeSurfaceCycleModes(nativeCycleModes),
    notificationButtonCount = notificationButtonCount.coerceIn(0, 9),
    notificationButtons = normalizeSurfaceActions(notificationButtons),
    notificationCycleModes = normalizeSurfaceCycleModes(notificationCycleModes)
)

/**
 * DataStore обёртка. Значения читаются через Flow.
 *
 * Single DataStore wrapper for every persisted B9X setting. Every setter is a suspend function, so
 * callers need a coroutine; each one makes exactly one edit call.
 */
class B9xPreferences(
    private val context: Context,
) {
    /**
     * A read IOException is swapped for empty preferences, so collectors get settings mapped as if
     * nothing were stored instead of the flow failing. Any other error is rethrown and ends the
     * flow.
     *
     * This is recomputed on every DataStore emission, so a change to any key decodes the device
     * list and the scope map again.
     */
    val settings: Flow<B9xUserSettings> = UserSettingsFlow(
        context.b9xDataStore.data
            .catch { error ->
                if (error is IOException) emit(emptyPreferences()) else throw error
            },
        this,
    )

    /**
     * Resolves the active device: the stored active id if it is still saved, then the device
     * matching the last BLE address, then the default device, then the first saved one.
     */
    internal fun activeDeviceIdFromPrefs(prefs: Preferences): String? {
        // The device list is decoded on every call, so the result always reflects the prefs passed
        // in, including changes made earlier in the same edit.
        val devices = decodeSavedDevices(prefs[Keys.SAVED_DEVICES])
        // Without saved devices there is no active device, even if the id keys below still hold
        // values.
        if (devices.isEmpty()) return null
        val lastAddress = prefs[Keys.LAST_DEVICE_ADDRESS]
        // The stored active id is used only while a saved device still has it; after that device
        // is forgotten the lookup falls through.
        prefs[Keys.ACTIVE_DEVICE_ID]
            ?.takeIf { id -> devices.any { it.id == id } }
            ?.let { return it }
        // Case is ignored because saved addresses are uppercased on decode while the last-address
        // key holds whatever was stored; a null last address matches nothing. Example: active id
        // "a" no longer saved and the last address matches device "b", so "b" is returned.
        devices.firstOrNull { it.bleAddress.equals(lastAddress, ignoreCase = true) }
            ?.let { return it.id }
        // Last resorts: the default id if it is still saved, else the first device in list order.
        return prefs[Keys.DEFAULT_DEVICE_ID]?.takeIf { id -> devices.any { it.id == id } }
            ?: devices.firstOrNull()?.id
    }

    /** Builds device settings from the old, non device scoped keys. */
    internal fun legacyDeviceScope(prefs: Preferences): B9xDeviceScopedSettings {
        // Same default and bounds as the JSON decoder for the battery target, so the flat and
        // scoped paths agree.
        val batteryControlTarget = (prefs[Keys.BATTERY_CONTROL_TARGET] ?: 32f).coerceIn(20f, 49.5f)
        // Upper default depends on the clamped target: a stored target of 60 is clamped to 49.5,
        // giving an upper of 50.
        val batteryControlUpper = (prefs[Keys.BATTERY_CONTROL_UPPER] ?: (batteryControlTarget + 1f))
            .coerceIn(batteryControlTarget + 0.5f, 50f)
        // Target modes here use the same accepted set and fallbacks as the JSON decoder's mode
        // helper, and missing light keys give default profiles through decodeThermalLightProfile.
        return B9xDeviceScopedSettings(
            autoRestoreMode = prefs[Keys.AUTO_RESTORE_MODE] ?: true,
            overclockMemoryEnabled = prefs[Keys.OVERCLOCK_MEMORY_ENABLED] ?: false,
            rememberedSmartPreset = (prefs[Keys.REMEMBERED_SMART_PRESET] ?: 0).coerceIn(0, 2),
            rememberedSmartPresetExplicit = prefs[Keys.REMEMBERED_SMART_PRESET_EXPLICIT] ?: false,
            rememberedManualPreset = (prefs[Keys.REMEMBERED_MANUAL_PRESET] ?: 1).coerceIn(0, 9),
            rememberedCustomCurve = prefs[Keys.REMEMBERED_CUSTOM_CURVE] ?: "",
            rememberedB8xExpertTargetC = (prefs[Keys.REMEMBERED_B8X_EXPERT_TARGET_C] ?: 6).coerceIn(0, 16),
            rememberedB8xExpertWindRpm = (prefs[Keys.REMEMBERED_B8X_EXPERT_WIND_RPM] ?: 4000).coerceIn(4000, 5500),
            automationMaster = prefs[Keys.AUTOMATION_MASTER] ?: true,
            chargingAutomationEnabled = prefs[Keys.CHARGING_ENABLED] ?: false,
            chargingTargetMode = (prefs[Keys.CHARGING_MODE] ?: 0)
                .takeIf { it in setOf(0, 1, 2, 4, 100, 101) } ?: 0,
            chargingTargetPreset = (prefs[Keys.CHARGING_PRESET] ?: 0).coerceIn(0, 9),
            chargingRestoreOnUnplug = prefs[Keys.CHARGING_RESTORE] ?: true,
            chargingShutdownOnUnplugIfAutoStarted = prefs[Keys.CHARGING_SHUTDOWN_ON_UNPLUG_IF_AUTO_STARTED] ?: true,
            chargingFullShutdownEnabled = prefs[Keys.CHARGING_FULL_SHUTDOWN_ENABLED] ?: false,
            chargingFullShutdownDelayMinutes = (prefs[Keys.CHARGING_FULL_SHUTDOWN_DELAY_MINUTES] ?: 10).coerceIn(1, 240),
            gameAutomationEnabled = prefs[Keys.GAME_ENABLED] ?: false,
            gamePackages = prefs[Keys.GAME_PACKAGES] ?: "",
            gameTargetMode = (prefs[Keys.GAME_MODE] ?: 0)
                .takeIf { it in setOf(0, 1, 2, 4, 100, 101) } ?: 0,
            gameTargetPreset = (prefs[Keys.GAME_PRESET] ?: 2).coerceIn(0, 9),
            batteryAutomationEnabled = prefs[Keys.BATTERY_ENABLED] ?: false,
            batteryHotThreshold = (prefs[Keys.BATTERY_HOT] ?: 40f).coerceIn(31f, 50f),
            batteryRecoverThreshold = (prefs[Keys.BATTERY_RECOVER] ?: 37f).coerceIn(25f, 49f),
            batteryTargetMode = (prefs[Keys.BATTERY_MODE] ?: 0)
                .takeIf { it in setOf(0, 1, 2, 4, 100, 101) } ?: 0,
            batteryTargetPreset = (prefs[Keys.BATTERY_PRESET] ?: 2).coerceIn(0, 9),
            redMagicSoftwareCurve = prefs[Keys.REDMAGIC_SOFTWARE_CURVE] ?: "",
            batteryControlTargetC = batteryControlTarget,
            batteryControlUpperC = batteryControlUpper,
            // Rounded to the nearest step of 20, between 20 and 100.
            batteryControlResponsePercent =
                (((prefs[Keys.BATTERY_CONTROL_RESPONSE] ?: 60).coerceIn(20, 100) + 10) / 20).coerceIn(1, 5) * 20,
            coolerControlTargetC = (prefs[Keys.COOLER_CONTROL_TARGET] ?: 18f).coerceIn(-20f, 30f),
            batteryThermalLight = decodeThermalLightProfile(prefs[Keys.BATTERY_THERMAL_LIGHT_PROFILE]),
            coolerThermalLight = decodeThermalLightProfile(prefs[Keys.COOLER_THERMAL_LIGHT_PROFILE]),
            smartModeLight = decodeThermalLightProfile(prefs[Keys.SMART_MODE_LIGHT_PROFILE]),
            manualModeLight = decodeThermalLightProfile(prefs[Keys.MANUAL_MODE_LIGHT_PROFILE]),
            expertModeLight = decodeThermalLightProfile(prefs[Keys.EXPERT_MODE_LIGHT_PROFILE]),
            customModeLight = decodeThermalLightProfile(prefs[Keys.CUSTOM_MODE_LIGHT_PROFILE]),
            overclockModeLight = decodeThermalLightProfile(prefs[Keys.OVERCLOCK_MODE_LIGHT_PROFILE]),
            softwareSavedCurve = prefs[Keys.SOFTWARE_SAVED_CURVE] ?: "",
            softwareBaseMode = prefs[Keys.SOFTWARE_BASE_MODE] ?: -1,
            softwareBasePreset = prefs[Keys.SOFTWARE_BASE_PRESET] ?: -1,
            manualOverrideSeconds = (prefs[Keys.MANUAL_OVERRIDE_SECONDS] ?: 60).coerceIn(10, 600),
        )
    }

    /**
     * Settings of the given device. Falls back to the legacy keys only while no device
     * has its own settings yet; otherwise an unknown device gets the defaults.
     */
    internal fun deviceScopeFor(prefs: Preferences, deviceId: String?): B9xDeviceScopedSettings? {
        // A null or blank id gives null, not defaults, so callers can tell "no device" from
        // "device with default settings".
        if (deviceId.isNullOrBlank()) return null
        // The map is decoded on every call; nothing is cached between calls.
        val scopes = decodeDeviceScopedSettingsMap(prefs[Keys.DEVICE_SCOPED_SETTINGS])
        // Example: with an empty map any id gets the legacy values; once any device has an entry,
        // an id without one gets fresh defaults and no longer sees the legacy keys.
        return scopes[deviceId]
            ?: if (scopes.isEmpty()) legacyDeviceScope(prefs) else B9xDeviceScopedSettings()
    }

    // Read-modify-write of the active device's scope on a MutablePreferences, so it has to run
    // inside an edit block for the change to be stored atomically. With no active device it
    // returns without writing. The first write to an empty map seeds the entry from the legacy
    // keys, which carries them over to that device.
    internal fun updateActiveDeviceScope(
        prefs: MutablePreferences,
        transform: (B9xDeviceScopedSettings) -> B9xDeviceScopedSettings,
    ) {
        // MutablePreferences is a Preferences, so the active device is resolved from the
        // in-progress state of the same edit.
        val deviceId = activeDeviceIdFromPrefs(prefs) ?: return
        val scopes = decodeDeviceScopedSettingsMap(prefs[Keys.DEVICE_SCOPED_SETTINGS])
        // Same fallback rule as deviceScopeFor, so a read followed by this write starts from the
        // same values.
        val current = scopes[deviceId]
            ?: if (scopes.isEmpty()) legacyDeviceScope(prefs) else B9xDeviceScopedSettings()
        // The transform receives the current scope and its result replaces the entry; other
        // devices' entries are left as decoded.
        scopes[deviceId] = transform(current)
        // The whole map is re-encoded, so entries that decoded to defaults or were clamped are
        // written back in their normalised form.
        prefs[Keys.DEVICE_SCOPED_SETTINGS] = encodeDeviceScopedSettingsMap(scopes)
    }

    // Copies the per-device fields of a flat settings snapshot into a scope by name. No clamping
    // or normalising happens here; values go in exactly as the snapshot holds them.
    internal fun scopeFromUserSettings(s: B9xUserSettings): B9xDeviceScopedSettings =
        B9xDeviceScopedSettings(
            autoRestoreMode = s.autoRestoreMode,
            overclockMemoryEnabled = s.overclockMemoryEnabled,
            rememberedSmartPreset = s.rememberedSmartPreset,
            rememberedSmartPresetExplicit = s.rememberedSmartPresetExplicit,
            rememberedManualPreset = s.rememberedManualPreset,
            rememberedCustomCurve = s.rememberedCustomCurve,
            rememberedB8xExpertTargetC = s.rememberedB8xExpertTargetC,
            rememberedB8xExpertWindRpm = s.rememberedB8xExpertWindRpm,
            automationMaster = s.automationMaster,
            chargingAutomationEnabled = s.chargingAutomationEnabled,
            chargingTargetMode = s.chargingTargetMode,
            chargingTargetPreset = s.chargingTargetPreset,
            chargingRestoreOnUnplug = s.chargingRestoreOnUnplug,
            chargingShutdownOnUnplugIfAutoStarted = s.chargingShutdownOnUnplugIfAutoStarted,
            chargingFullShutdownEnabled = s.chargingFullShutdownEnabled,
            chargingFullShutdownDelayMinutes = s.chargingFullShutdownDelayMinutes,
            gameAutomationEnabled = s.gameAutomationEnabled,
            gamePackages = s.gamePackages,
            gameTargetMode = s.gameTargetMode,
            gameTargetPreset = s.gameTargetPreset,
            batteryAutomationEnabled = s.batteryAutomationEnabled,
            batteryHotThreshold = s.batteryHotThreshold,
            batteryRecoverThreshold = s.batteryRecoverThreshold,
            batteryTargetMode = s.batteryTargetMode,
            batteryTargetPreset = s.batteryTargetPreset,
            redMagicSoftwareCurve = s.redMagicSoftwareCurve,
            batteryControlTargetC = s.batteryControlTargetC,
            batteryControlUpperC = s.batteryControlUpperC,
            batteryControlResponsePercent = s.batteryControlResponsePercent,
            coolerControlTargetC = s.coolerControlTargetC,
            batteryThermalLight = s.batteryThermalLight,
            coolerThermalLight = s.coolerThermalLight,
            smartModeLight = s.smartModeLight,
            manualModeLight = s.manualModeLight,
            expertModeLight = s.expertModeLight,
            customModeLight = s.customModeLight,
            overclockModeLight = s.overclockModeLight,
            softwareSavedCurve = s.softwareSavedCurve,
            softwareBaseMode = s.softwareBaseMode,
            softwareBasePreset = s.softwareBasePreset,
            manualOverrideSeconds = s.manualOverrideSeconds,
        )

    // Copies the device-scoped settings into the flat legacy preference keys.
    internal fun writeScopeToLegacyMirror(prefs: MutablePreferences, scope: B9xDeviceScopedSettings) {
        // Writes every scoped field to its flat key; the set of keys written matches the set
        // legacyDeviceScope reads, so reading the mirror back gives the same scope.
        // SOFTWARE_THERMAL_MODE is not part of the scope and is not written here.
        prefs[Keys.AUTO_RESTORE_MODE] = scope.autoRestoreMode
        prefs[Keys.OVERCLOCK_MEMORY_ENABLED] = scope.overclockMemoryEnabled
        prefs[Keys.REMEMBERED_SMART_PRESET] = scope.rememberedSmartPreset
        prefs[Keys.REMEMBERED_SMART_PRESET_EXPLICIT] = scope.rememberedSmartPresetExplicit
        prefs[Keys.REMEMBERED_MANUAL_PRESET] = scope.rememberedManualPreset
        prefs[Keys.REMEMBERED_CUSTOM_CURVE] = scope.rememberedCustomCurve
        prefs[Keys.REMEMBERED_B8X_EXPERT_TARGET_C] = scope.rememberedB8xExpertTargetC
        prefs[Keys.REMEMBERED_B8X_EXPERT_WIND_RPM] = scope.rememberedB8xExpertWindRpm
        prefs[Keys.AUTOMATION_MASTER] = scope.automationMaster
        prefs[Keys.CHARGING_ENABLED] = scope.chargingAutomationEnabled
        prefs[Keys.CHARGING_MODE] = scope.chargingTargetMode
        prefs[Keys.CHARGING_PRESET] = scope.chargingTargetPreset
        prefs[Keys.CHARGING_RESTORE] = scope.chargingRestoreOnUnplug
        prefs[Keys.CHARGING_SHUTDOWN_ON_UNPLUG_IF_AUTO_STARTED] =
            scope.chargingShutdownOnUnplugIfAutoStarted
        prefs[Keys.CHARGING_FULL_SHUTDOWN_ENABLED] = scope.chargingFullShutdownEnabled
        prefs[Keys.CHARGING_FULL_SHUTDOWN_DELAY_MINUTES] = scope.chargingFullShutdownDelayMinutes
        prefs[Keys.GAME_ENABLED] = scope.gameAutomationEnabled
        prefs[Keys.GAME_PACKAGES] = scope.gamePackages
        prefs[Keys.GAME_MODE] = scope.gameTargetMode
        prefs[Keys.GAME_PRESET] = scope.gameTargetPreset
        prefs[Keys.BATTERY_ENABLED] = scope.batteryAutomationEnabled
        prefs[Keys.BATTERY_HOT] = scope.batteryHotThreshold
        prefs[Keys.BATTERY_RECOVER] = scope.batteryRecoverThreshold
        prefs[Keys.BATTERY_MODE] = scope.batteryTargetMode
        prefs[Keys.BATTERY_PRESET] = scope.batteryTargetPreset
        prefs[Keys.REDMAGIC_SOFTWARE_CURVE] = scope.redMagicSoftwareCurve
        prefs[Keys.BATTERY_CONTROL_TARGET] = scope.batteryControlTargetC
        prefs[Keys.BATTERY_CONTROL_UPPER] = scope.batteryControlUpperC
        prefs[Keys.BATTERY_CONTROL_RESPONSE] = scope.batteryControlResponsePercent
        prefs[Keys.COOLER_CONTROL_TARGET] = scope.coolerControlTargetC
        // encode already normalises, so the explicit normalized call leaves the stored text
        // unchanged.
        prefs[Keys.BATTERY_THERMAL_LIGHT_PROFILE] = scope.batteryThermalLight.normalized().encode()
        prefs[Keys.COOLER_THERMAL_LIGHT_PROFILE] = scope.coolerThermalLight.normalized().encode()
        prefs[Keys.SMART_MODE_LIGHT_PROFILE] = scope.smartModeLight.normalized().encode()
        prefs[Keys.MANUAL_MODE_LIGHT_PROFILE] = scope.manualModeLight.normalized().encode()
        prefs[Keys.EXPERT_MODE_LIGHT_PROFILE] = scope.expertModeLight.normalized().encode()
        prefs[Keys.CUSTOM_MODE_LIGHT_PROFILE] = scope.customModeLight.normalized().encode()
        prefs[Keys.OVERCLOCK_MODE_LIGHT_PROFILE] = scope.overclockModeLight.normalized().encode()
        prefs[Keys.SOFTWARE_SAVED_CURVE] = scope.softwareSavedCurve
        prefs[Keys.SOFTWARE_BASE_MODE] = scope.softwareBaseMode
        prefs[Keys.SOFTWARE_BASE_PRESET] = scope.softwareBasePreset
        prefs[Keys.MANUAL_OVERRIDE_SECONDS] = scope.manualOverrideSeconds
    }

    suspend fun setAutoReconnect(enabled: Boolean) {
        // Each setter hands the new value to a named edit helper; DataStore applies the whole
        // block as one transaction and writes nothing if it throws.
        context.b9xDataStore.edit { setAutoReconnectEdit(it, enabled) }
    }

    suspend fun setUserDisconnectLock(value: Boolean) {
        context.b9xDataStore.edit { applyUserDisconnectLock(it, value) }
    }

    suspend fun setDarkMode(value: String) {
        // An instance is passed where DataStore expects a suspend (MutablePreferences) -> Unit, so
        // SetDarkModeEdit must be usable as that function type.
        context.b9xDataStore.edit(SetDarkModeEdit(value))
    }

    suspend fun setAccentPreset(value: Int) {
        context.b9xDataStore.edit { setAccentPresetEdit(it, value) }
    }

    suspend fun setCustomAccentArgb(value: Int?) {
        context.b9xDataStore.edit { it.setCustomAccentArgbEdit(value) }
    }

    suspend fun setHomeCardAlpha(value: Float) {
        // The value is clamped into the card alpha range before storing, so an out-of-range input
        // is saved as the nearest bound.
        context.b9xDataStore.edit { writeHomeCardAlpha(it, value) }
    }

    suspend fun setLiquidAppearance(
        liquidBottomBar: Boolean,
        glassCards: Boolean,
        liquidGlow: Boolean,
        transparentBottomBar: Boolean,
        hideBottomBarText: Boolean,
        glassCardBlur: Boolean,
        liquidSwitches: Boolean,
    ) {
        context.b9xDataStore.edit {
            // Arguments are passed in a different order than this method's parameters (switches
            // before glass cards, blur before glow); match them to writeLiquidAppearance's own
            // parameter order whenever either side changes.
            writeLiquidAppearance(
                it, liquidBottomBar, liquidSwitches, glassCards, glassCardBlur, liquidGlow,
                transparentBottomBar, hideBottomBarText,
            )
        }
    }

    suspend fun setHomeContent(
        metricOrder: String,
        quickFeatures: String,
        sections: String,
    ) {
        // All three layout strings are written in one edit, so readers never see a new metric
        // order together with old sections.
        context.b9xDataStore.edit { writeHomeContent(it, metricOrder, quickFeatures, sections) }
    }

    // These one-line setters use the private edit helper, which runs the same DataStore edit as
    // the direct calls above.
    suspend fun setBackgroundPreset(value: Int) { edit { setBackgroundPresetEdit(it, value) } }
    suspend fun setReduceMotion(value: Boolean) { edit(ReduceMotionEdit(value)) }
    suspend fun setStartupAnimationDurationMs(value: Int) { edit { applyStartupAnimationDurationMs(it, value) } }
    suspend fun setMotionSettings(
        animationEnabled: Boolean,
        listAnimationEnabled: Boolean,
        predictiveBackEnabled: Boolean,
        popEnterFromRight: Boolean,
        transitionAnimType: String,
        popTransitionAnimType: String,
        predictivePopAnimType: String,
        transitionAnimDuration: Int,
        popTransitionAnimDuration: Int,
        predictivePopAnimDuration: Int,
    ) {
        edit {
            // Ten motion values are stored in one edit, so a collector sees either all old or all
            // new values.
            writeMotionSettings(
                it, animationEnabled, listAnimationEnabled, predictiveBackEnabled, popEnterFromRight,
                transitionAnimType, popTransitionAnimType, predictivePopAnimType,
                transitionAnimDuration, popTransitionAnimDuration, predictivePopAnimDuration,
            )
        }
    }
    suspend fun setCustomBackground(value: String?, mediaType: String?) { edit { it.setCustomBackgroundEdit(value, mediaType) } }
    suspend fun setCustomDeviceImageUri(value: String?) { edit(SetCustomDeviceImageUriEdit(value)) }
    suspend fun setOrientationMode(value: String) { edit(OrientationModeEdit(value)) }
    suspend fun setOverclockWarningAcknowledged(value: Boolean) { edit(OverclockWarningAcknowledgedEdit(value)) }
    suspend fun setEnhancedNotification(value: Boolean) { edit(SetEnhancedNotificationEdit(value)) }
    suspend fun setNativeIslandEnabled(value: Boolean) { edit(NativeIslandEnabledEdit(value)) }
    suspend fun setSuperIslandEnabled(value: Boolean) { edit { applySuperIslandEnabled(it, value) } }
    /**
     * At most one of the three is stored as on: super island wins over native island, which wins
     * over enhanced notification.
     */
    suspend fun setSystemIntegrationMode(enhanced: Boolean, native: Boolean, superIsland: Boolean) {
        // Arguments go in reverse order (super island, native, enhanced) compared with this
        // method's parameters.
        edit { applySystemIntegrationMode(it, superIsland, native, enhanced) }
    }
    suspend fun setDisconnectSurfaceBehavior(value: String) { edit(SetDisconnectSurfaceBehaviorEdit(value)) }
    suspend fun setBackgroundStablePriority(value: Boolean) { edit { setBackgroundStablePriorityEdit(it, value) } }
    suspend fun setSurfaceDisplay(value: B9xSurfaceDisplaySettings) { edit { applySurfaceDisplay(it, value) } }
    suspend fun setConnectionPopup(value: B9xConnectionPopupSettings) { edit { it.setConnectionPopupEdit(value) } }
    suspend fun setDeviceChannel(value: String) { edit(SetDeviceChannelEdit(value)) }
    suspend fun setDemoModeEnabled(value: Boolean) { edit(SetDemoModeEnabledEdit(value)) }
    suspend fun setAutoRestoreMode(value: Boolean) { edit { setAutoRestoreModeEdit(it, value) } }
    // This helper and several below also receive this instance along with the value.
    suspend fun setOverclockMemoryEnabled(value: Boolean) { edit(OverclockMemoryEnabledEdit(value, this)) }
    suspend fun setRememberedSmartPreset(value: Int) { edit { setRememberedSmartPresetEdit(it, value) } }

    // Expression-bodied setters return the Unit of edit, so they behave like the block-bodied
    // ones.
    suspend fun setRememberedManualPreset(value: Int) = edit { setRememberedManualPresetEdit(it, value) }
    suspend fun setRememberedCustomCurve(value: String) = edit(RememberedCustomCurveEdit(value, this))
    suspend fun setRedMagicSoftwareCurve(value: String) = edit(RedMagicSoftwareCurveEdit(value, this))
    suspend fun setRememberedB8xExpert(targetC: Int, windRpm: Int) = edit(RememberedB8xExpertEdit(targetC, windRpm, this))

    suspend fun setAutomationMaster(value: Boolean) = edit { setAutomationMasterEdit(it, value) }
    suspend fun setChargingAutomationEnabled(value: Boolean) = edit { setChargingAutomationEnabledEdit(it, value) }
    suspend fun setChargingTarget(mode: Int, preset: Int) = edit { setChargingTargetEdit(it, mode, preset) }
    suspend fun setChargingRestoreOnUnplug(value: Boolean) = edit { setChargingRestoreOnUnplugEdit(it, value) }
    suspend fun setChargingShutdownOnUnplugIfAutoStarted(value: Boolean) =
        edit { setChargingShutdownOnUnplugIfAutoStartedEdit(it, value) }
    suspend fun setChargingFullShutdownEnabled(value: Boolean) = edit { setChargingFullShutdownEnabledEdit(it, value) }
    suspend fun setChargingFullShutdownDelayMinutes(value: Int) =
        edit { setChargingFullShutdownDelayMinutesEdit(it, value) }

    suspend fun setGameAutomationEnabled(value: Boolean) {
        // Game package list and enable flag are saved by separate setters, so each is its own
        // transaction.
        context.b9xDataStore.edit(SetGameAutomationEnabledEdit(value, this))
    }
    suspend fun setGamePackages(value: String) {
        context.b9xDataStore.edit(SetGamePackagesEdit(value, this))
    }
    suspend fun setGameTarget(mode: Int, preset: Int) {
        context.b9xDataStore.edit { applyGameTarget(it, mode, preset) }
    }

    suspend fun setBatteryAutomationEnabled(value: Boolean) {
        context.b9xDataStore.edit { setBatteryAutomationEnabledEdit(it, value) }
    }
    suspend fun setBatteryThresholds(hot: Float, recover: Float) {
        // Both thresholds are written in the same edit, keeping hot and recover consistent for any
        // reader.
        context.b9xDataStore.edit { setBatteryThresholdsEdit(it, hot, recover) }
    }
    suspend fun setBatteryTarget(mode: Int, preset: Int) {
        context.b9xDataStore.edit { setBatteryTargetEdit(it, mode, preset) }
    }

    suspend fun setSoftwareThermalMode(mode: Int) {
        context.b9xDataStore.edit { setSoftwareThermalModeEdit(it, mode) }
    }

    suspend fun setSoftwareThermalTargets(
        batteryLowerC: Float,
        coolerTargetC: Float,
        batteryUpperC: Float,
        responsePercent: Int,
    ) {
        context.b9xDataStore.edit {
            // `this` here is the B9xPreferences instance, because DataStore's transform has no
            // receiver. The cooler target is passed last, after the response percent, unlike this
            // method's parameter order.
            applySoftwareThermalTargets(it, this, batteryLowerC, batteryUpperC, responsePercent, coolerTargetC)
        }
    }

    suspend fun setSoftwareThermalLightProfile(
        mode: Int,
        profile: B9xThermalLightProfile,
    ) {
        // The profile is passed before the mode, reversed from this method's parameters.
        context.b9xDataStore.edit { setSoftwareThermalLightProfileEdit(it, profile, mode) }
    }

    suspend fun setSoftwareThermalSession(
        savedCurve: String,
        baseMode: Int,
        basePreset: Int,
    ) {
        // Curve, base mode and base preset are saved together, so a reader never sees them from
        // different sessions.
        context.b9xDataStore.edit { setSoftwareThermalSessionEdit(it, savedCurve, baseMode, basePreset) }
    }

    suspend fun setManualOverrideSeconds(value: Int) {
        context.b9xDataStore.edit { writeManualOverrideSeconds(it, value) }
    }

    suspend fun rememberDevice(
        address: String,
        name: String?,
        channel: String?,
        hardwareMac: String? = null,
        deviceId: String? = null,
        makeActive: Boolean = true,
    ) = edit { rememberDeviceEdit(it, address, name, channel, deviceId, hardwareMac, makeActive) }
    suspend fun setActiveSavedDevice(deviceId: String) = edit { setActiveSavedDeviceEdit(it, deviceId) }
    suspend fun setDefaultSavedDevice(deviceId: String) = edit(SetDefaultSavedDeviceEdit(deviceId))
    // A null nickname is passed through as is.
    suspend fun renameSavedDevice(deviceId: String, nickname: String?) = edit { renameSavedDeviceEdit(it, deviceId, nickname) }

    // All migration steps run inside one edit, so either every change is committed or, if a step
    // throws, nothing is written.
    suspend fun migrateIfNeeded(currentVersionCode: Int) = edit { applyMigrations(it, currentVersionCode) }
    suspend fun applyPortableSettings(settings: B9xUserSettings) = edit { it.writePortableSettings(settings, this) }
    // Reads the current snapshot once with first(); decode then encode returns the canonical form,
    // and a missing key exports as "{}". This read skips the settings Flow's IOException fallback,
    // so a read failure reaches the caller.
    suspend fun exportDeviceScopedSettingsJson(): String =
        encodeDeviceScopedSettingsMap(decodeDeviceScopedSettingsMap(context.b9xDataStore.data.first()[Keys.DEVICE_SCOPED_SETTINGS]))
    /**
     * The map is decoded and encoded again, so only well-formed entries are stored.
     */
    suspend fun importDeviceScopedSettingsJson(json: String) {
        // Canonicalised before the edit starts, so parsing happens outside the DataStore
        // transaction; text that fails to parse becomes "{}".
        val canonical = encodeDeviceScopedSettingsMap(decodeDeviceScopedSettingsMap(json))
        edit { importDeviceScopedSettingsEdit(it, canonical) }
    }

    suspend fun forgetDevice(deviceId: String) {
        // Removal happens inside one edit, so the device list and any keys the helper changes move
        // together.
        edit { forgetDeviceEdit(it, deviceId) }
    }

    // crossinline is needed because the block is invoked inside DataStore's edit lambda and must
    // not return from this function non-locally.
    private suspend inline fun edit(crossinline block: suspend (MutablePreferences) -> Unit) {
        context.b9xDataStore.edit { block(it) }
    }

    // The string given to each key factory is the name stored on disk. Changing it leaves
    // previously saved values unread under the new key, and a name must keep the same value type
    // it was first stored with.
    internal object Keys {
        // Connection
        val AUTO_RECONNECT = booleanPreferencesKey("auto_reconnect")
        val USER_DISCONNECT_LOCK = booleanPreferencesKey("user_disconnect_lock_v080")
        /**
         * Compared ignoring case when resolving the active device.
         */
        val LAST_DEVICE_ADDRESS = stringPreferencesKey("last_device_address")
        val LAST_DEVICE_NAME = stringPreferencesKey("last_device_name")
        /**
         * Holds the JSON array written by encodeSavedDevices.
         */
        val SAVED_DEVICES = stringPreferencesKey("saved_devices_v2")
        /**
         * Only honoured while the id is still in the saved list; otherwise resolution falls
         * through to address, default and first device.
         */
        val ACTIVE_DEVICE_ID = stringPreferencesKey("active_device_id")
        val DEFAULT_DEVICE_ID = stringPreferencesKey("default_device_id")
        /**
         * Holds the id → scope JSON object written by encodeDeviceScopedSettingsMap; while it
         * decodes to an empty map, the flat keys below act as the scope.
         */
        val DEVICE_SCOPED_SETTINGS = stringPreferencesKey("device_scoped_settings_v1")

        // UI / Home layout
        val DARK_MODE = stringPreferencesKey("ui_dark_mode")
        val ACCENT_PRESET = intPreferencesKey("ui_accent_preset")
        val CUSTOM_ACCENT_ARGB = intPreferencesKey("ui_custom_accent_argb")
        /**
         * Float key; setHomeCardAlpha stores the clamped value here.
         */
        val HOME_CARD_ALPHA = floatPreferencesKey("ui_home_card_alpha")
        val LIQUID_GLASS_BOTTOM_BAR = booleanPreferencesKey("ui_liquid_glass_bottom_bar")
        val LIQUID_GLASS_SWITCHES_ENABLED = booleanPreferencesKey("ui_liquid_glass_switches_enabled")
        val GLASS_CARDS_ENABLED = booleanPreferencesKey("ui_glass_cards_enabled")
        val GLASS_CARD_BLUR_ENABLED = booleanPreferencesKey("ui_glass_card_blur_enabled")
        val LIQUID_GLOW_ENABLED = booleanPreferencesKey("ui_liquid_glow_enabled")
        val TRANSPARENT_BOTTOM_BAR = booleanPreferencesKey("ui_transparent_bottom_bar")
        val HIDE_BOTTOM_BAR_TEXT = booleanPreferencesKey("ui_hide_bottom_bar_text")
        val HOME_METRIC_ORDER = stringPreferencesKey("ui_home_metric_order")
        val HOME_QUICK_FEATURES = stringPreferencesKey("ui_home_quick_features")
        val HOME_SECTIONS = stringPreferencesKey("ui_home_sections")
        val BACKGROUND_PRESET = intPreferencesKey("ui_background_preset")
        val REDUCE_MOTION = booleanPreferencesKey("ui_reduce_motion")
        val ANIMATION_ENABLED = booleanPreferencesKey("animation_enabled")
        val STARTUP_ANIMATION_DURATION_MS = intPreferencesKey("startup_animation_duration_ms")
        val LIST_ANIMATION_ENABLED = booleanPreferencesKey("list_animation_enabled")
        val PREDICTIVE_BACK_ENABLED = booleanPreferencesKey("predictive_back_enabled")
        val POP_ENTER_FROM_RIGHT = booleanPreferencesKey("pop_enter_from_right")
        val TRANSITION_ANIM_TYPE = stringPreferencesKey("transitionAnimType")
        val POP_TRANSITION_ANIM_TYPE = stringPreferencesKey("popTransitionAnimType")
        val PREDICTIVE_POP_ANIM_TYPE = stringPreferencesKey("predictivePopAnimType")
        val TRANSITION_ANIM_DURATION = intPreferencesKey("transitionAnimDuration")
        val POP_TRANSITION_ANIM_DURATION = intPreferencesKey("popTransitionAnimDuration")
        val PREDICTIVE_POP_ANIM_DURATION = intPreferencesKey("predictivePopAnimDuration")
        val CUSTOM_BACKGROUND_URI = stringPreferencesKey("ui_custom_background_uri")
        val CUSTOM_BACKGROUND_MEDIA_TYPE = stringPreferencesKey("ui_custom_background_media_type")
        val CUSTOM_DEVICE_IMAGE_URI = stringPreferencesKey("ui_custom_device_image_uri")
        val ORIENTATION_MODE = stringPreferencesKey("ui_orientation_mode")

        // Overclock confirmation
        val OVERCLOCK_WARNING_ACKNOWLEDGED = booleanPreferencesKey("overclock_warning_acknowledged")

        // Notification & island functionality
        val ENHANCED_NOTIFICATION = booleanPreferencesKey("enhanced_notification")
        val LEGACY_ISLAND_ENABLED = booleanPreferencesKey("island_enabled")
        val NATIVE_ISLAND_ENABLED = booleanPreferencesKey("native_island_enabled")
        val SUPER_ISLAND_ENABLED = booleanPreferencesKey("super_island_enabled")
        val DISCONNECT_SURFACE_BEHAVIOR = stringPreferencesKey("disconnect_surface_behavior")
        val BACKGROUND_STABLE_PRIORITY = booleanPreferencesKey("background_stable_priority")
        val SUPER_ISLAND_SMALL_METRIC = stringPreferencesKey("super_island_small_metric")
        val SUPER_ISLAND_BIG_LEFT_METRIC = stringPreferencesKey("super_island_big_left_metric")
        val SUPER_ISLAND_BIG_RIGHT_METRIC = stringPreferencesKey("super_island_big_right_metric")
        /**
         * Comma-separated order strings; normalizedOrder keeps at most three known metrics.
         */
        val SUPER_ISLAND_DETAIL_ORDER = stringPreferencesKey("super_island_detail_order")
        val SUPER_ISLAND_AOD_METRIC = stringPreferencesKey("super_island_aod_metric")
        val SUPER_ISLAND_PROGRESS_METRIC = stringPreferencesKey("super_island_progress_metric")
        val SUPER_ISLAND_RPM_RING = booleanPreferencesKey("super_island_rpm_ring")
        val SUPER_ISLAND_OUTER_GLOW = booleanPreferencesKey("super_island_outer_glow")
        val SUPER_ISLAND_OUTER_GLOW_ARGB = intPreferencesKey("super_island_outer_glow_argb")
        val NATIVE_PRIMARY_METRIC = stringPreferencesKey("native_primary_metric")
        val NATIVE_DETAIL_ORDER = stringPreferencesKey("native_detail_order")
        val NOTIFICATION_PRIMARY_METRIC = stringPreferencesKey("notification_primary_metric")
        val NOTIFICATION_DETAIL_ORDER = stringPreferencesKey("notification_detail_order")
        val SUPER_ISLAND_BUTTON_COUNT = intPreferencesKey("super_island_button_count")
        /**
         * Comma-separated action list; at most three allowed action keys survive normalisation.
         */
        val SUPER_ISLAND_BUTTONS = stringPreferencesKey("super_island_buttons")
        /**
         * Comma-separated mode list with no length cap.
         */
        val SUPER_ISLAND_CYCLE_MODES = stringPreferencesKey("super_island_cycle_modes")
        val NATIVE_BUTTON_COUNT = intPreferencesKey("native_button_count")
        val NATIVE_BUTTONS = stringPreferencesKey("native_buttons")
        val NATIVE_CYCLE_MODES = stringPreferencesKey("native_cycle_modes")
        val NOTIFICATION_BUTTON_COUNT = intPreferencesKey("notification_button_count")
        val NOTIFICATION_BUTTONS = stringPreferencesKey("notification_buttons")
        val NOTIFICATION_CYCLE_MODES = stringPreferencesKey("notification_cycle_modes")
        val NOTIFICATION_HIDE_ICON = booleanPreferencesKey("notification_hide_icon")

        // Settings schema and app version tracking
        val SETTINGS_SCHEMA_VERSION = intPreferencesKey("settings_schema_version")
        val LAST_APP_VERSION_CODE = intPreferencesKey("last_app_version_code")

        // Device connection popup window
        val CONNECTION_POPUP_ENABLED = booleanPreferencesKey("connection_popup_enabled")
        val CONNECTION_POPUP_EXTERNAL = booleanPreferencesKey("connection_popup_external")
        val CONNECTION_POPUP_CONTINUOUS = booleanPreferencesKey("connection_popup_continuous")
        val CONNECTION_POPUP_SAVED_ONLY = booleanPreferencesKey("connection_popup_saved_only")
        val CONNECTION_POPUP_LANDSCAPE_GUARD = booleanPreferencesKey("connection_popup_landscape_guard")
        /**
         * Expected to be "compact", "standard" or "custom" once normalised.
         */
        val CONNECTION_POPUP_CONTENT_MODE = stringPreferencesKey("connection_popup_content_mode")
        val CONNECTION_POPUP_TITLE = stringPreferencesKey("connection_popup_title")
        val CONNECTION_POPUP_SUBTITLE = stringPreferencesKey("connection_popup_subtitle")
        val CONNECTION_POPUP_PRIMARY = stringPreferencesKey("connection_popup_primary")
        val CONNECTION_POPUP_FOLLOW_THEME = booleanPreferencesKey("connection_popup_follow_theme")
        val CONNECTION_POPUP_BACKGROUND_URI = stringPreferencesKey("connection_popup_background_uri")
        /**
         * Expected to be "image" or "video" once normalised.
         */
        val CONNECTION_POPUP_BACKGROUND_MEDIA_TYPE = stringPreferencesKey("connection_popup_background_media_type")
        val CONNECTION_POPUP_DEVICE_URI = stringPreferencesKey("connection_popup_device_uri")

        // Device channel and demo mode
        val DEVICE_CHANNEL = stringPreferencesKey("device_channel")
        val DEMO_MODE_ENABLED = booleanPreferencesKey("promo_demo_mode_enabled")

        /**
         * From here through MANUAL_OVERRIDE_SECONDS, except SOFTWARE_THERMAL_MODE, these flat keys
         * form the legacy mirror: legacyDeviceScope reads them and writeScopeToLegacyMirror writes
         * them.
         */
        val AUTO_RESTORE_MODE = booleanPreferencesKey("auto_restore_mode")
        val OVERCLOCK_MEMORY_ENABLED = booleanPreferencesKey("overclock_memory_enabled")

        // Remembered control state
        val REMEMBERED_SMART_PRESET = intPreferencesKey("remembered_smart_preset")
        val REMEMBERED_SMART_PRESET_EXPLICIT = booleanPreferencesKey("remembered_smart_preset_explicit")
        val REMEMBERED_MANUAL_PRESET = intPreferencesKey("remembered_manual_preset")
        val REMEMBERED_CUSTOM_CURVE = stringPreferencesKey("remembered_custom_curve")
        val REMEMBERED_B8X_EXPERT_TARGET_C = intPreferencesKey("remembered_b8x_expert_target_c")
        val REMEMBERED_B8X_EXPERT_WIND_RPM = intPreferencesKey("remembered_b8x_expert_wind_rpm")

        // Automation
        val AUTOMATION_MASTER = booleanPreferencesKey("automation_master")
        val CHARGING_ENABLED = booleanPreferencesKey("charging_automation_enabled")
        /**
         * Target mode keys hold one of 0, 1, 2, 4, 100 or 101 after reading; other values fall
         * back to 0.
         */
        val CHARGING_MODE = intPreferencesKey("charging_target_mode")
        val CHARGING_PRESET = intPreferencesKey("charging_target_preset")
        val CHARGING_RESTORE = booleanPreferencesKey("charging_restore_unplug")
        val CHARGING_SHUTDOWN_ON_UNPLUG_IF_AUTO_STARTED = booleanPreferencesKey("charging_shutdown_on_unplug_if_auto_started")
        val CHARGING_FULL_SHUTDOWN_ENABLED = booleanPreferencesKey("charging_full_shutdown_enabled")
        val CHARGING_FULL_SHUTDOWN_DELAY_MINUTES = intPreferencesKey("charging_full_shutdown_delay_minutes")
        val GAME_ENABLED = booleanPreferencesKey("game_automation_enabled")
        val GAME_PACKAGES = stringPreferencesKey("game_packages")
        val GAME_MODE = intPreferencesKey("game_target_mode")
        val GAME_PRESET = intPreferencesKey("game_target_preset")
        val BATTERY_ENABLED = booleanPreferencesKey("battery_automation_enabled")
        /**
         * Hot and recover thresholds are floats, clamped to 31..50 and 25..49 on read.
         */
        val BATTERY_HOT = floatPreferencesKey("battery_hot_threshold")
        val BATTERY_RECOVER = floatPreferencesKey("battery_recover_threshold")
        val BATTERY_MODE = intPreferencesKey("battery_target_mode")
        val BATTERY_PRESET = intPreferencesKey("battery_target_preset")
        /**
         * Flat only: not part of the scoped settings and not written by the mirror.
         */
        val SOFTWARE_THERMAL_MODE = intPreferencesKey("software_thermal_mode")
        val REDMAGIC_SOFTWARE_CURVE = stringPreferencesKey("redmagic_software_curve_v08155")
        /**
         * Lower bound 20..49.5; the upper key below is read relative to this value.
         */
        val BATTERY_CONTROL_TARGET = floatPreferencesKey("battery_control_target_c")
        val BATTERY_CONTROL_UPPER = floatPreferencesKey("battery_control_upper_c")
        /**
         * Rounded on read to one of 20, 40, 60, 80 or 100.
         */
        val BATTERY_CONTROL_RESPONSE = intPreferencesKey("battery_control_response_percent")
        val COOLER_CONTROL_TARGET = floatPreferencesKey("cooler_control_target_c")
        /**
         * Light profile keys hold the seven-field pipe strings produced by encode.
         */
        val BATTERY_THERMAL_LIGHT_PROFILE = stringPreferencesKey("battery_thermal_light_profile")
        val COOLER_THERMAL_LIGHT_PROFILE = stringPreferencesKey("cooler_thermal_light_profile")
        val SMART_MODE_LIGHT_PROFILE = stringPreferencesKey("smart_mode_light_profile")
        val MANUAL_MODE_LIGHT_PROFILE = stringPreferencesKey("manual_mode_light_profile")
        val EXPERT_MODE_LIGHT_PROFILE = stringPreferencesKey("expert_mode_light_profile")
        val CUSTOM_MODE_LIGHT_PROFILE = stringPreferencesKey("custom_mode_light_profile")
        val OVERCLOCK_MODE_LIGHT_PROFILE = stringPreferencesKey("overclock_mode_light_profile")
        val SOFTWARE_SAVED_CURVE = stringPreferencesKey("software_saved_curve")
        val SOFTWARE_BASE_MODE = intPreferencesKey("software_base_mode")
        val SOFTWARE_BASE_PRESET = intPreferencesKey("software_base_preset")
        /**
         * Clamped to 10..600 on read, default 60.
         */
        val MANUAL_OVERRIDE_SECONDS = intPreferencesKey("manual_override_seconds")
    }
}
