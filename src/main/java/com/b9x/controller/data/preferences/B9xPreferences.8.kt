package com.b9x.controller.data.preferences

import android.bluetooth.BluetoothAdapter
import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.b9x.controller.b9x.model.CoolerDeviceCatalog
import com.b9x.controller.b9x.model.FlydigiDeviceProfiles
import com.b9x.controller.redmagic.RedMagicProtocol
import org.json.JSONArray
import org.json.JSONObject

/**
 * The delegate is declared once at top level so that only one DataStore exists for this file name
 * in the process.
 */
internal val Context.b9xDataStore: DataStore<Preferences> by preferencesDataStore(name = "b9x_preferences")

private val SUPPORTED_DEVICE_CHANNELS = CoolerDeviceCatalog.supportedChannels

val B9X_SURFACE_METRIC_KEYS = setOf("mode", "cooler", "hot", "fan", "output", "wind", "target", "battery")
val B9X_SURFACE_ACTION_KEYS = setOf("connection", "mode", "smart", "manual", "custom", "battery", "target", "freeze", "light")

internal fun normalizeDeviceChannel(raw: String?): String =
    CoolerDeviceCatalog.normalizeChannel(raw)

internal fun baseDeviceChannel(raw: String?): String =
    CoolerDeviceCatalog.baseChannel(raw)

/**
 * Only -1, 100, 101 and 102 are kept; every other value becomes -1.
 */
internal fun normalizeLogicalMode(raw: Int): Int =
    if (raw in setOf(-1, 100, 101, 102)) {
        raw
    } else {
        -1
    }

/**
 * 100, 101 and 102 each require their own capability flag on the channel's profile.
 */
internal fun logicalModeForChannel(channel: String?, raw: Int): Int {
    val mode = normalizeLogicalMode(raw)
    if (mode == -1) return -1
    val profile = FlydigiDeviceProfiles.fromChannel(channel)
    val supported = when (mode) {
        100 -> profile.supportsSoftwareBatteryControl
        101 -> profile.supportsSoftwareCoolerTarget
        102 -> profile.supportsSoftwareFreeFrequency
        else -> false
    }
    return if (supported) mode else -1
}


internal fun channelFromDeviceName(name: String?): String {
    val value = name.orEmpty()
    // Legacy Black Shark names are resolved first, before any of the substring rules below can
    // claim them. If that name maps to no channel, the result is "auto".
    if (CoolerDeviceCatalog.isLegacyBlackShark(FlydigiDeviceProfiles.channelForAdvertisedName(name))) return FlydigiDeviceProfiles.channelForAdvertisedName(name) ?: "auto"
    // Themed variants must be tested before the plain "B6X"…"B9X" rules further down, because
    // those match any name containing the model and would shadow them.
    if (value.contains("B6X", ignoreCase = true) && (value.contains("航海王", ignoreCase = true) || value.contains("ONE PIECE", ignoreCase = true))) return "b6x_1"
    if (value.contains("B6X", ignoreCase = true) && (value.contains("崩坏3", ignoreCase = true) || value.contains("HONKAI", ignoreCase = true))) return "b6x_2"
    if (value.contains("B7X", ignoreCase = true) && (value.contains("崩坏3", ignoreCase = true) || value.contains("HONKAI", ignoreCase = true))) return "b7x_2"
    if (value.contains("B7X", ignoreCase = true) && (value.contains("EVA", ignoreCase = true) || value.contains("EVANGELION", ignoreCase = true))) return "b7x_3"
    if (value.contains("B7X", ignoreCase = true) && (value.contains("镜流", ignoreCase = true) || value.contains("JINGLIU", ignoreCase = true))) return "b7x_4"
    if (value.contains("B7X", ignoreCase = true) && (value.contains("甘雨", ignoreCase = true) || value.contains("GANYU", ignoreCase = true))) return "b7x_5"
    if (value.contains("B8X", ignoreCase = true) && (value.contains("EVA", ignoreCase = true) || value.contains("EVANGELION", ignoreCase = true))) return "b8x_3"
    if (value.contains("B8X", ignoreCase = true) && (value.contains("丹恒", ignoreCase = true) || value.contains("DANHENG", ignoreCase = true))) return "b8x_4"
    if (value.contains("B8X", ignoreCase = true) && value.contains("PANDAER", ignoreCase = true)) return "b8x_6"
    if (value.contains("B9X", ignoreCase = true) && (value.contains("昔涟", ignoreCase = true) || value.contains("CYRENE", ignoreCase = true))) return "b9x_10"
    if (value.contains("B9X", ignoreCase = true) && (value.contains("EVA", ignoreCase = true) || value.contains("EVANGELION", ignoreCase = true))) return "b9x_11"
    if (value.contains("B6X", ignoreCase = true)) return "b6x"
    if (value.contains("B7X", ignoreCase = true)) return "b7x"
    if (value.contains("B8X", ignoreCase = true)) return "b8x"
    if (value.contains("B9X", ignoreCase = true)) return "b9x"
    // This runs only after every Bx model rule has failed, so a name containing a Bx model never
    // reaches the RedMagic mapping.
    if (RedMagicProtocol.looksLikeRedMagicName(name)) return RedMagicProtocol.channelFromName(name)
    if (value.contains("Fanren", ignoreCase = true) || value.contains("凡人", ignoreCase = true)) return "br62_fanren"
    if (value.contains("YuanShen", ignoreCase = true) || value.contains("Skirk", ignoreCase = true) || value.contains("丝柯克", ignoreCase = true) || value.contains("原神", ignoreCase = true)) return "br62_yuanshen"
    // These are the last name rules; anything unmatched becomes "auto".
    if (value.contains("BR62", ignoreCase = true) || value.contains("6 Pro", ignoreCase = true) || value.contains("6Pro", ignoreCase = true) || value.contains("MagCooler 6", ignoreCase = true)) return "br62"
    return "auto"
}

internal fun encodeSavedDevices(devices: List<B9xSavedDevice>): String {
    val array = JSONArray()
    // Duplicate ids keep the first device.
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
    return array.toString()
}

internal fun decodeSavedDevices(raw: String?): List<B9xSavedDevice> {
    if (raw.isNullOrBlank()) return emptyList()
    // Any parse failure discards the whole list, not just the bad entry. The decoder for the
    // settings map keeps partial results instead.
    return runCatching {
        val array = JSONArray(raw)
        buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val rawAddress = item.optString("bleAddress").trim().uppercase()
                // checkBluetoothAddress accepts only upper-case hex, which is why the address is
                // upper-cased first. If the check throws, the entry counts as invalid, and entries
                // without a valid address are dropped.
                val validAddress = runCatching { BluetoothAdapter.checkBluetoothAddress(rawAddress) }.getOrDefault(false)
                if (!validAddress) continue
                val id = item.optString("id").trim().ifBlank { rawAddress }
                val name = item.optString("name").trim().ifBlank { "散热器" }
                // A stored channel wins over one derived from the name, and either is normalized.
                val channel = normalizeDeviceChannel(item.optString("channel").takeIf { it.isNotBlank() } ?: channelFromDeviceName(name))
                // The encoder writes JSONObject.NULL for a missing value, and optString reads that
                // back as the text "null", so that text is treated as absent.
                val hardwareMac = item.optString("hardwareMac").takeIf { it.isNotBlank() && it != "null" }
                val nickname = item.optString("nickname").takeIf { it.isNotBlank() && it != "null" }
                // A stored mode survives only if the channel's profile supports it; otherwise it
                // becomes -1.
                val logicalMode = logicalModeForChannel(channel, item.optInt("logicalMode", -1))
                val lastSeenAt = item.optLong("lastSeenAt", 0L)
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


fun B9xThermalLightProfile.normalized(): B9xThermalLightProfile {
    val safeMode = mode.coerceIn(0, 400)
    // Unlike mode, an out-of-range speed is replaced rather than clamped: a speed of 200 becomes
    // 5, while a mode of 500 becomes 400.
    val safeSpeed = speed.takeIf { it in 0..115 } ?: 5
    // Unparseable items are dropped and at most 64 are kept, so " 1, x ,2" becomes "1,2". If
    // nothing parses, the three default colours are used.
    val cleanColors = colors.split(',').mapNotNull { it.trim().toIntOrNull() }.take(64).ifEmpty { listOf(16711680, 16738816, 16776960) }.joinToString(",")
    return copy(
        mode = safeMode,
        speed = safeSpeed,
        colors = cleanColors,
        brightness = brightness.coerceIn(0, 100)
    )
}

/**
 * The field order here must match the indices read in decodeThermalLightProfile.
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

internal fun decodeThermalLightProfile(raw: String?): B9xThermalLightProfile {
    // A blank input returns the default profile without running normalized().
    if (raw.isNullOrBlank()) return B9xThermalLightProfile()
    // With a limit of 7, any extra '|' stays inside the colours field. Missing or unparseable
    // fields take the defaults below. Booleans must be exactly "true" or "false".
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

private fun decodeDeviceScopedSettings(o: JSONObject?): B9xDeviceScopedSettings {
    // Values outside the allowed set fall back to the caller's default rather than being clamped.
    // 102 is not accepted here.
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
    if (o == null) return B9xDeviceScopedSettings()
    // This is computed before the constructor because the upper bound depends on it. The upper
    // bound defaults to target + 1 and is forced to at least target + 0.5. The 49.5 cap keeps that
    // range valid: a target of 49.5 gives a range of 50..50, so the upper bound is 50.
    val batteryControlTargetC = o.optDouble("batteryControlTargetC", 32.0).toFloat().coerceIn(20.0f, 49.5f)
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
internal fun decodeDeviceScopedSettingsMap(raw: String?): Map<String, B9xDeviceScopedSettings> {
    // A LinkedHashMap keeps the JSON key order.
    val result = LinkedHashMap<String, B9xDeviceScopedSettings>()
    if (raw.isNullOrBlank()) return result
    // Entries decoded before a parse failure are kept.
    runCatching {
        val root = JSONObject(raw)
        root.keys().forEach { key ->
            val id = key.trim()
            // Blank ids are skipped. A value that is missing or not an object decodes to the
            // default settings.
            if (id.isNotBlank()) result[id] = decodeDeviceScopedSettings(root.optJSONObject(id))
        }
    }
    return result
}

internal fun encodeDeviceScopedSettingsMap(values: Map<String, B9xDeviceScopedSettings>): String {
    val root = JSONObject()
    // Blank ids are skipped here too, so they never survive a save.
    values.forEach { (id, settings) ->
        if (id.isNotBlank()) root.put(id, settings.toJson())
    }
    return root.toString()
}

fun B9xConnectionPopupSettings.normalized(): B9xConnectionPopupSettings {
    // An unknown content mode falls back to "standard"; an unknown media type falls back to
    // "image".
    val safeMode = contentMode.takeIf { it in setOf("compact", "standard", "custom") } ?: "standard"
    val safeTitle = customTitle.trim().take(40)
    val safeSubtitle = customSubtitle.trim().take(100)
    // The label is trimmed, cut to 12 characters, and replaced by "连接" if it ends up empty.
    val safeLabel = primaryLabel.trim().take(12).ifBlank { "连接" }
    val safeType = backgroundMediaType.takeIf { it in setOf("image", "video") }
    return copy(contentMode = safeMode, customTitle = safeTitle, customSubtitle = safeSubtitle, primaryLabel = safeLabel, backgroundMediaType = safeType ?: "image")
}

fun normalizeSurfaceActions(raw: String, fallback: String = "connection,mode,freeze"): String {
    // Unknown keys are dropped, duplicates keep their first position, and at most three are kept:
    // "light, x, light, mode" becomes "light,mode". An empty result uses the fallback, which is
    // itself cut to three.
    val items = raw.split(',').map(String::trim).filter { it in B9X_SURFACE_ACTION_KEYS }.distinct().take(3)
    return (items.ifEmpty { fallback.split(',') }).take(3).joinToString(",")
}

fun normalizeSurfaceCycleModes(raw: String, fallback: String = "smart,manual,custom,battery,target"): String {
    val valid = setOf("smart", "manual", "custom", "battery", "target")
    // Unlike the action list, the number of cycle modes is not capped; order and first occurrences
    // are kept.
    return raw.split(',').map(String::trim).filter { it in valid }.distinct().ifEmpty { fallback.split(',') }.joinToString(",")
}

/**
 * "connection" is not a metric key, so it is rewritten to "mode" before validation.
 */
private fun normalizedMetric(metric: String, fallback: String): String =
    metric.replace("connection", "mode").takeIf { it in B9X_SURFACE_METRIC_KEYS } ?: fallback

/**
 * The same rewrite applies per item, with at most three distinct items kept.
 */
private fun normalizedOrder(order: String, fallback: String): String =
    order.split(",").map { it.trim().replace("connection", "mode") }.filter { it in B9X_SURFACE_METRIC_KEYS }.distinct().take(3).ifEmpty { fallback.split(",") }.joinToString(",")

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
