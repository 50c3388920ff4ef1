/*
 * Converts B9xUserSettings to and from a portable JSON backup. Export writes a root object holding
 * the schema number, an app label, the runtime-log flag and a "settings" object, normalizing the
 * nested display, popup and light values before writing them. Import starts from the caller's
 * current settings and overlays each key it can read, clamping numbers and checking strings
 * against allowed values. It then applies schema-dependent rules (device list from v32, derived
 * battery upper limit before v31, fixed battery automation values at v30, reversed mode-21 speeds
 * before v22) and finally enforces minimum gaps between the paired battery temperatures. The
 * runtime-log flag is read by its own function, so importing settings and restoring that flag are
 * separate calls on the same text.
 */
package com.b9x.controller.data.preferences

import com.b9x.controller.b9x.model.CoolerDeviceCatalog
import org.json.JSONArray
import org.json.JSONObject

/**
 * Written into every export and used as the upper bound of accepted schemas by both parsers, so a
 * backup stamped with a higher number is rejected as a whole rather than partly read.
 */
private const val BACKUP_SCHEMA = 33
/**
 * Channel values a restored device entry or the imported deviceChannel must belong to, after
 * CoolerDeviceCatalog.normalizeChannel has been applied; entries outside this collection are
 * dropped or replaced by the current value.
 */
private val BACKUP_DEVICE_CHANNELS = CoolerDeviceCatalog.supportedChannels

/**
 * parsePortableBackup calls this only for backups with schema below 22; the v23 preferences
 * migration uses it too.
 */
internal fun migrateLegacyCollisionProfile(profile: B9xThermalLightProfile): B9xThermalLightProfile =
    if (profile.mode == 21 && profile.speed in 1..115) {
        // Mirrors the speed inside 1..115 so the ends swap: 1 becomes 115, 115 becomes 1, and 40
        // becomes 76; the clamp keeps the result inside the same range.
        profile.copy(speed = (116 - profile.speed).coerceIn(1, 115))
    } else {
        // Profiles in any other mode, or with a speed outside 1..115, pass through unchanged, so
        // calling this twice on a mode-21 profile restores the original speed.
        profile
    }

/**
 * Writes JSON null instead of skipping the key, because org.json removes a key when put receives a
 * Kotlin null; keeping the key lets the importer tell a cleared value apart from one the backup
 * never had.
 */
private fun JSONObject.putNullableString(key: String, value: String?) {
    put(key, value ?: JSONObject.NULL)
}

/**
 * Same explicit-null rule as putNullableString, used for optional ARGB colors so that "no custom
 * color" survives a round trip instead of falling back to the importing device's value.
 */
private fun JSONObject.putNullableInt(key: String, value: Int?) {
    put(key, value ?: JSONObject.NULL)
}

/**
 * Reads a nullable string in three states: a missing key keeps the fallback, an explicit JSON null
 * clears it, and any other value is read as text with blank text treated as null.
 */
private fun JSONObject.optNullableString(key: String, fallback: String?): String? =
    when {
        // A backup made before a key existed leaves the current setting in place.
        !has(key) -> fallback
        // An explicit null in the backup clears the setting even when the current value is set.
        isNull(key) -> null
        else -> optString(key, fallback.orEmpty()).ifBlank { null }
    }

/**
 * Integer counterpart of optNullableString: a missing key keeps the fallback, JSON null clears it,
 * and otherwise optInt reads the value, which yields 0 when it can't be read as a number.
 */
private fun JSONObject.optNullableInt(key: String, fallback: Int?): Int? =
    when {
        // Absent key: keep whatever the caller passed as fallback.
        !has(key) -> fallback
        // Explicit null: the backup deliberately had no value.
        isNull(key) -> null
        else -> optInt(key)
    }

/**
 * Serializes saved devices in list order, one flat object per device, with nullable fields written
 * as JSON null.
 */
private fun savedDevicesToJson(devices: List<B9xSavedDevice>): JSONArray =
    JSONArray().apply {
        // Only the first 32 devices are written, matching the 32-entry limit the importer applies,
        // so a longer list loses its tail on export.
        devices.take(32).forEach { device ->
            put(
                JSONObject().apply {
                    put("id", device.id)
                    // The address is written as stored; the importer trims and upper-cases it, so
                    // differently cased addresses compare equal after a round trip.
                    put("bleAddress", device.bleAddress)
                    put("name", device.name)
                    put("channel", device.channel)
                    // hardwareMac and nickname are optional and go through putNullableString so a
                    // missing value is recorded as null.
                    putNullableString("hardwareMac", device.hardwareMac)
                    putNullableString("nickname", device.nickname)
                    put("logicalMode", device.logicalMode)
                    put("lastSeenAt", device.lastSeenAt)
                }
            )
        }
    }

/**
 * Rebuilds the saved-device list from a JSON array, dropping any entry it can't use and keeping
 * the fallback list when nothing usable remains.
 */
private fun JSONObject.optSavedDevices(
    key: String,
    fallback: List<B9xSavedDevice>,
): List<B9xSavedDevice> {
    // No array under the key, or a value of another type, leaves the current device list
    // untouched.
    val array = optJSONArray(key) ?: return fallback
    val restored = buildList {
        // Reads at most 32 entries, the same cap as savedDevicesToJson; extra entries are ignored
        // rather than rejected.
        for (index in 0 until minOf(array.length(), 32)) {
            // Non-object elements such as strings or nulls are skipped without failing the whole
            // import.
            val item = array.optJSONObject(index) ?: continue
            // Id and address are trimmed, and the address is upper-cased, before the blank check,
            // so whitespace-only values count as blank.
            val id = item.optString("id").trim()
            val address = item.optString("bleAddress").trim().uppercase()
            // The stored channel is passed through the catalog normalizer before the membership
            // test, so only channels the catalog maps into BACKUP_DEVICE_CHANNELS are kept.
            val channel = CoolerDeviceCatalog.normalizeChannel(item.optString("channel"))
            // An entry needs an id, an address and an accepted channel; the other fields have
            // defaults. A logicalMode outside -1, 100, 101 and 102 becomes -1, and a negative
            // lastSeenAt becomes 0.
            if (id.isBlank() || address.isBlank() || channel !in BACKUP_DEVICE_CHANNELS) continue
            add(
                B9xSavedDevice(
                    id = id,
                    bleAddress = address,
                    name = item.optString("name").trim(),
                    channel = channel,
                    hardwareMac = item.optNullableString("hardwareMac", null),
                    nickname = item.optNullableString("nickname", null),
                    logicalMode = item.optInt("logicalMode", -1)
                        .takeIf { it in setOf(-1, 100, 101, 102) } ?: -1,
                    lastSeenAt = item.optLong("lastSeenAt", 0L).coerceAtLeast(0),
                ),
            )
        }
    }.distinctBy { it.id }
    // distinctBy above keeps only the first entry for each repeated id; if every entry was
    // dropped, or the array was empty, the current list is kept, so an import never empties the
    // device list.
    return restored.ifEmpty { fallback }
}

/**
 * Writes a light profile as a nested object after normalizing it, so the exported values already
 * pass the same normalization optThermalLight applies on import.
 */
private fun JSONObject.putThermalLight(key: String, profile: B9xThermalLightProfile) {
    // Normalizing here means a profile held in an unnormalized state is exported in its corrected
    // form, not as stored.
    val normalized = profile.normalized()
    put(
        key,
        JSONObject().apply {
            put("customEnabled", normalized.customEnabled)
            put("lightOn", normalized.lightOn)
            put("mode", normalized.mode)
            put("speed", normalized.speed)
            put("colors", normalized.colors)
            put("brightness", normalized.brightness)
            put("colorful", normalized.colorful)
        },
    )
}

/**
 * Reads a light profile object field by field; a missing object returns the fallback whole, and a
 * missing field inside it keeps that field of the fallback.
 */
private fun JSONObject.optThermalLight(
    key: String,
    fallback: B9xThermalLightProfile,
): B9xThermalLightProfile {
    // A key holding something other than an object is treated as missing.
    val light = optJSONObject(key) ?: return fallback
    // The rebuilt profile is normalized before it is returned; for schemas below 22
    // parsePortableBackup then runs migrateLegacyCollisionProfile on this already-normalized
    // value.
    return B9xThermalLightProfile(
        customEnabled = light.optBoolean("customEnabled", fallback.customEnabled),
        lightOn = light.optBoolean("lightOn", fallback.lightOn),
        mode = light.optInt("mode", fallback.mode),
        speed = light.optInt("speed", fallback.speed),
        colors = light.optString("colors", fallback.colors),
        brightness = light.optInt("brightness", fallback.brightness),
        colorful = light.optBoolean("colorful", fallback.colorful),
    ).normalized()
}

/**
 * v1-v33 的完整导入契约。
 *
 * - v32 起才保存可切换设备与默认设备；更早版本保留当前值。
 * - v31 前没有控温上限与响应度：上限按备份中的目标温度 + 1 推算，响应度取 60。
 * - v30 的电池自动化阈值、目标模式与档位按固定值导入。
 * - v22 前模式 21 的灯效速度按反向值迁移。
 */
fun B9xUserSettings.toPortableBackupJson(runtimeLogEnabled: Boolean = false): String =
    JSONObject().apply {
        // The importer rejects the file unless this number is in 1..BACKUP_SCHEMA, and several
        // import rules branch on it.
        put("schema", BACKUP_SCHEMA)
        // Label for the backup file; neither parser in this file reads it back.
        put("app", "冰环 X")
        // Kept at the root, outside "settings", so parsePortableRuntimeLogEnabled can read it
        // without going through the settings import.
        put("runtimeLogEnabled", runtimeLogEnabled)
        put(
            "settings",
            JSONObject().apply {
                put("autoReconnect", autoReconnect)
                put("userDisconnectLock", userDisconnectLock)
                // Last-device fields are nullable; JSON null here lets an import clear them.
                putNullableString("lastDeviceAddress", lastDeviceAddress)
                putNullableString("lastDeviceName", lastDeviceName)
                // The list is capped at 32 entries; the importer reads it only when the schema is
                // 32 or higher.
                put("savedDevices", savedDevicesToJson(savedDevices))
                // Active and default device ids are imported only from schema 32 on; older backups
                // keep the current ids.
                putNullableString("activeDeviceId", activeDeviceId)
                putNullableString("defaultDeviceId", defaultDeviceId)
                put("darkMode", darkMode)
                put("accentPreset", accentPreset)
                // A null value means no custom accent; it is written as JSON null so the importer
                // clears it instead of keeping the current color.
                putNullableInt("customAccentArgb", customAccentArgb)
                // Stored as a double because the importer reads it with optDouble and converts
                // back to Float, clamped to 0.30..1.
                put("homeCardAlpha", homeCardAlpha.toDouble())
                put("liquidGlassBottomBar", liquidGlassBottomBar)
                put("liquidGlassSwitchesEnabled", liquidGlassSwitchesEnabled)
                put("glassCardsEnabled", glassCardsEnabled)
                put("glassCardBlurEnabled", glassCardBlurEnabled)
                put("liquidGlowEnabled", liquidGlowEnabled)
                put("transparentBottomBar", transparentBottomBar)
                put("hideBottomBarText", hideBottomBarText)
                // Home layout strings are exported verbatim; the importer copies them back without
                // checking their contents and keeps the current value when a key is missing.
                put("homeMetricOrder", homeMetricOrder)
                put("homeQuickFeatures", homeQuickFeatures)
                put("homeSections", homeSections)
                put("backgroundPreset", backgroundPreset)
                put("reduceMotion", reduceMotion)
                put("animationEnabled", animationEnabled)
                // The startup duration is normalized both here and on import, so an out-of-range
                // stored value is corrected in the file.
                put("startupAnimationDurationMs", B9xStartupAnimation.normalize(startupAnimationDurationMs))
                put("listAnimationEnabled", listAnimationEnabled)
                put("predictiveBackEnabled", predictiveBackEnabled)
                put("popEnterFromRight", popEnterFromRight)
                // Transition type strings are imported unchecked, while the three durations below
                // are clamped to 0..1200 on import.
                put("transitionAnimType", transitionAnimType)
                put("popTransitionAnimType", popTransitionAnimType)
                put("predictivePopAnimType", predictivePopAnimType)
                put("transitionAnimDuration", transitionAnimDuration)
                put("popTransitionAnimDuration", popTransitionAnimDuration)
                put("predictivePopAnimDuration", predictivePopAnimDuration)
                // Custom background and device image URIs are nullable, so a backup without them
                // clears them on import rather than keeping the current ones.
                putNullableString("customBackgroundUri", customBackgroundUri)
                // On import this must be "image" or "video"; anything else becomes "image", not
                // the current value.
                put("customBackgroundMediaType", customBackgroundMediaType)
                putNullableString("customDeviceImageUri", customDeviceImageUri)
                // On import only "system", "portrait" and "landscape" are kept; anything else
                // becomes "system".
                put("orientationMode", orientationMode)
                put("overclockWarningAcknowledged", overclockWarningAcknowledged)
                put("enhancedNotification", enhancedNotification)
                put("nativeIslandEnabled", nativeIslandEnabled)
                put("superIslandEnabled", superIslandEnabled)
                // On import only "hide" and "keep" are accepted, with "hide" as the replacement
                // for any other value.
                put("disconnectSurfaceBehavior", disconnectSurfaceBehavior)
                put("backgroundStablePriority", backgroundStablePriority)
                put(
                    "surfaceDisplay",
                    JSONObject().apply {
                        // Normalized before writing. On import, a missing surfaceDisplay object
                        // keeps the current settings, while a present one is rebuilt field by
                        // field from the current values and normalized again.
                        val current = surfaceDisplay.normalized()
                        put("superIslandSmallMetric", current.superIslandSmallMetric)
                        put("superIslandBigLeftMetric", current.superIslandBigLeftMetric)
                        put("superIslandBigRightMetric", current.superIslandBigRightMetric)
                        put("superIslandDetailOrder", current.superIslandDetailOrder)
                        // Of the display strings, the importer checks only the progress metric,
                        // which must be "fan" or "output"; the cycle-mode strings go through
                        // importCycleModes, and the other metrics and orders are copied as-is.
                        put("superIslandAodMetric", current.superIslandAodMetric)
                        put("superIslandProgressMetric", current.superIslandProgressMetric)
                        put("superIslandShowRpmRing", current.superIslandShowRpmRing)
                        put("superIslandOuterGlow", current.superIslandOuterGlow)
                        putNullableInt("superIslandOuterGlowArgb", current.superIslandOuterGlowArgb)
                        put("nativePrimaryMetric", current.nativePrimaryMetric)
                        put("nativeDetailOrder", current.nativeDetailOrder)
                        put("notificationPrimaryMetric", current.notificationPrimaryMetric)
                        put("notificationDetailOrder", current.notificationDetailOrder)
                        put("superIslandButtonCount", current.superIslandButtonCount)
                        put("superIslandButtons", current.superIslandButtons)
                        // Each of the three cycle-mode lists is passed through importCycleModes,
                        // which also appends entries for backups older than schema 25.
                        put("superIslandCycleModes", current.superIslandCycleModes)
                        put("nativeButtonCount", current.nativeButtonCount)
                        put("nativeButtons", current.nativeButtons)
                        put("nativeCycleModes", current.nativeCycleModes)
                        put("notificationButtonCount", current.notificationButtonCount)
                        put("notificationButtons", current.notificationButtons)
                        put("notificationCycleModes", current.notificationCycleModes)
                        put("notificationHideIcon", current.notificationHideIcon)
                    },
                )
                // The same flag repeated under a second key; the importer reads superIslandEnabled
                // when that key exists and falls back to islandEnabled only when it doesn't.
                put("islandEnabled", superIslandEnabled)
                put(
                    "connectionPopup",
                    JSONObject().apply {
                        // Normalized on export; on import a present popup object is rebuilt from
                        // the current popup values plus the stored fields and normalized again.
                        val current = connectionPopup.normalized()
                        put("enabled", current.enabled)
                        put("externalEnabled", current.externalEnabled)
                        put("continuousScan", current.continuousScan)
                        put("savedOnly", current.savedOnly)
                        put("landscapeGuard", current.landscapeGuard)
                        put("contentMode", current.contentMode)
                        put("customTitle", current.customTitle)
                        put("customSubtitle", current.customSubtitle)
                        put("primaryLabel", current.primaryLabel)
                        put("buttonFollowTheme", current.buttonFollowTheme)
                        putNullableString("backgroundUri", current.backgroundUri)
                        put("backgroundMediaType", current.backgroundMediaType)
                        putNullableString("deviceImageUri", current.deviceImageUri)
                    },
                )
                // On import the channel is normalized by CoolerDeviceCatalog and kept only if it
                // is in BACKUP_DEVICE_CHANNELS; otherwise the current channel stays.
                put("deviceChannel", deviceChannel)
                // Exported for completeness, but the importer always sets demo mode to false
                // whatever the file says.
                put("demoModeEnabled", demoModeEnabled)
                put("autoRestoreMode", autoRestoreMode)
                put("overclockMemoryEnabled", overclockMemoryEnabled)
                // On import the smart preset is clamped to 0..2 and the manual preset to 0..9.
                put("rememberedSmartPreset", rememberedSmartPreset)
                put("rememberedSmartPresetExplicit", rememberedSmartPresetExplicit)
                put("rememberedManualPreset", rememberedManualPreset)
                put("rememberedCustomCurve", rememberedCustomCurve)
                // On import the expert target is clamped to 0..16 and the wind speed to
                // 4000..5500, so a zero RPM in a file becomes 4000.
                put("rememberedB8xExpertTargetC", rememberedB8xExpertTargetC)
                put("rememberedB8xExpertWindRpm", rememberedB8xExpertWindRpm)
                put("automationMaster", automationMaster)
                put("chargingAutomationEnabled", chargingAutomationEnabled)
                // On import the target mode must be one of 0, 1, 2, 4, 100 or 101; other values
                // become 0. The game and battery target modes use the same set.
                put("chargingTargetMode", chargingTargetMode)
                put("chargingTargetPreset", chargingTargetPreset)
                put("chargingRestoreOnUnplug", chargingRestoreOnUnplug)
                put("chargingShutdownOnUnplugIfAutoStarted", chargingShutdownOnUnplugIfAutoStarted)
                put("chargingFullShutdownEnabled", chargingFullShutdownEnabled)
                // On import clamped to 1..240 minutes.
                put("chargingFullShutdownDelayMinutes", chargingFullShutdownDelayMinutes)
                put("gameAutomationEnabled", gameAutomationEnabled)
                // A single string of package names, copied back on import without checking its
                // contents.
                put("gamePackages", gamePackages)
                put("gameTargetMode", gameTargetMode)
                put("gameTargetPreset", gameTargetPreset)
                put("batteryAutomationEnabled", batteryAutomationEnabled)
                // Hot and recover thresholds are written as doubles; on import they are clamped to
                // 31..50 and 25..49, and the recover value is then capped at hot minus 1.
                put("batteryHotThreshold", batteryHotThreshold.toDouble())
                put("batteryRecoverThreshold", batteryRecoverThreshold.toDouble())
                put("batteryTargetMode", batteryTargetMode)
                put("batteryTargetPreset", batteryTargetPreset)
                // On import only -1, 100, 101 and 102 are kept, the same set used for saved-device
                // logicalMode; other values become -1.
                put("softwareThermalMode", softwareThermalMode)
                put("redMagicSoftwareCurve", redMagicSoftwareCurve)
                // Imported target is clamped to 20..49.5 and upper to 20.5..50, after which the
                // upper value is raised to at least target plus 0.5 (at most 50).
                put("batteryControlTargetC", batteryControlTargetC.toDouble())
                put("batteryControlUpperC", batteryControlUpperC.toDouble())
                // Written as stored; on import it is clamped to 20..100, rounded to a multiple of
                // 20, and set to 60 for schemas below 31.
                put("batteryControlResponsePercent", batteryControlResponsePercent)
                // Imported with a clamp of -20..30.
                put("coolerControlTargetC", coolerControlTargetC.toDouble())
                // Each of the seven light profiles is written as its own normalized object and
                // read back through optThermalLight under the same key.
                putThermalLight("batteryThermalLight", batteryThermalLight)
                putThermalLight("coolerThermalLight", coolerThermalLight)
                putThermalLight("smartModeLight", smartModeLight)
                putThermalLight("manualModeLight", manualModeLight)
                putThermalLight("expertModeLight", expertModeLight)
                putThermalLight("customModeLight", customModeLight)
                putThermalLight("overclockModeLight", overclockModeLight)
                // The saved curve and the base mode and preset are imported without clamping;
                // manualOverrideSeconds below is clamped to 10..600.
                put("softwareSavedCurve", softwareSavedCurve)
                put("softwareBaseMode", softwareBaseMode)
                put("softwareBasePreset", softwareBasePreset)
                put("manualOverrideSeconds", manualOverrideSeconds)
            },
        )
    }.toString(2)

fun parsePortableBackup(
    current: B9xUserSettings,
    json: String,
): B9xUserSettings? = runCatching {
    // Malformed JSON throws here and any exception in the block makes getOrNull return null, so
    // callers receive null both for unreadable text and for an unsupported schema.
    val root = JSONObject(json)
    // A missing or non-numeric schema reads as -1, which fails the range check below.
    val schema = root.optInt("schema", -1)
    // runCatching is inline, so this return leaves parsePortableBackup itself with null, not just
    // the lambda.
    if (schema !in 1..BACKUP_SCHEMA) return null
    // getJSONObject throws if "settings" is absent or isn't an object, which ends as a null
    // result.
    val settings = root.getJSONObject("settings")
    // Built by copying current, so any field not listed, and any key missing from the file, keeps
    // its current value. Numbers are clamped and fixed-choice strings checked against a set; a
    // rejected value falls back to the current value for darkMode and deviceChannel, and to a
    // fixed default for the others. animationEnabled is read from the file, falling back to the
    // negation of its reduceMotion; reduceMotion is then always its inverse, so a file holding
    // only reduceMotion=true yields animation off. demoModeEnabled is always false.
    val imported = current.copy(
        autoReconnect = settings.optBoolean("autoReconnect", current.autoReconnect),
        userDisconnectLock = settings.optBoolean("userDisconnectLock", current.userDisconnectLock),
        lastDeviceAddress = settings.optNullableString("lastDeviceAddress", current.lastDeviceAddress),
        lastDeviceName = settings.optNullableString("lastDeviceName", current.lastDeviceName),
        savedDevices = if (schema >= 32) settings.optSavedDevices("savedDevices", current.savedDevices) else current.savedDevices,
        activeDeviceId = if (schema >= 32) settings.optNullableString("activeDeviceId", current.activeDeviceId) else current.activeDeviceId,
        defaultDeviceId = if (schema >= 32) settings.optNullableString("defaultDeviceId", current.defaultDeviceId) else current.defaultDeviceId,
        darkMode = settings.optString("darkMode", current.darkMode)
            .takeIf { it in setOf("system", "light", "dark") } ?: current.darkMode,
        accentPreset = settings.optInt("accentPreset", current.accentPreset).coerceIn(0, 4),
        customAccentArgb = settings.optNullableInt("customAccentArgb", current.customAccentArgb),
        homeCardAlpha = settings
            .optDouble("homeCardAlpha", current.homeCardAlpha.toDouble())
            .toFloat()
            .coerceIn(0.30f, 1f),
        liquidGlassBottomBar = settings.optBoolean(
            "liquidGlassBottomBar",
            current.liquidGlassBottomBar,
        ),
        liquidGlassSwitchesEnabled = settings.optBoolean(
            "liquidGlassSwitchesEnabled",
            current.liquidGlassSwitchesEnabled,
        ),
        glassCardsEnabled = settings.optBoolean("glassCardsEnabled", current.glassCardsEnabled),
        glassCardBlurEnabled = settings.optBoolean(
            "glassCardBlurEnabled",
            current.glassCardBlurEnabled,
        ),
        liquidGlowEnabled = settings.optBoolean("liquidGlowEnabled", current.liquidGlowEnabled),
        transparentBottomBar = settings.optBoolean(
            "transparentBottomBar",
            current.transparentBottomBar,
        ),
        hideBottomBarText = settings.optBoolean("hideBottomBarText", current.hideBottomBarText),
        homeMetricOrder = settings.optString("homeMetricOrder", current.homeMetricOrder),
        homeQuickFeatures = settings.optString("homeQuickFeatures", current.homeQuickFeatures),
        homeSections = settings.optString("homeSections", current.homeSections),
        backgroundPreset = settings.optInt("backgroundPreset", current.backgroundPreset).coerceIn(0, 3),
        reduceMotion = !settings.optBoolean(
            "animationEnabled",
            !settings.optBoolean("reduceMotion", current.reduceMotion),
        ),
        animationEnabled = settings.optBoolean(
            "animationEnabled",
            !settings.optBoolean("reduceMotion", current.reduceMotion),
        ),
        startupAnimationDurationMs = B9xStartupAnimation.normalize(
            settings.optInt("startupAnimationDurationMs", current.startupAnimationDurationMs),
        ),
        listAnimationEnabled = settings.optBoolean(
            "listAnimationEnabled",
            current.listAnimationEnabled,
        ),
        predictiveBackEnabled = settings.optBoolean(
            "predictiveBackEnabled",
            current.predictiveBackEnabled,
        ),
        popEnterFromRight = settings.optBoolean(
            "popEnterFromRight",
            current.popEnterFromRight,
        ),
        transitionAnimType = settings.optString(
            "transitionAnimType",
            current.transitionAnimType,
        ),
        popTransitionAnimType = settings.optString(
            "popTransitionAnimType",
            current.popTransitionAnimType,
        ),
        predictivePopAnimType = settings.optString(
            "predictivePopAnimType",
            current.predictivePopAnimType,
        ),
        transitionAnimDuration = settings.optInt(
            "transitionAnimDuration",
            current.transitionAnimDuration,
        ).coerceIn(0, 1200),
        popTransitionAnimDuration = settings.optInt(
            "popTransitionAnimDuration",
            current.popTransitionAnimDuration,
        ).coerceIn(0, 1200),
        predictivePopAnimDuration = settings.optInt(
            "predictivePopAnimDuration",
            current.predictivePopAnimDuration,
        ).coerceIn(0, 1200),
        customBackgroundUri = settings.optNullableString(
            "customBackgroundUri",
            current.customBackgroundUri,
        ),
        customBackgroundMediaType = settings
            .optString("customBackgroundMediaType", current.customBackgroundMediaType)
            .takeIf { it in setOf("image", "video") } ?: "image",
        customDeviceImageUri = settings.optNullableString(
            "customDeviceImageUri",
            current.customDeviceImageUri,
        ),
        orientationMode = settings.optString("orientationMode", current.orientationMode)
            .takeIf { it in setOf("system", "portrait", "landscape") } ?: "system",
        overclockWarningAcknowledged = settings.optBoolean(
            "overclockWarningAcknowledged",
            current.overclockWarningAcknowledged,
        ),
        enhancedNotification = settings.optBoolean(
            "enhancedNotification",
            current.enhancedNotification,
        ),
        nativeIslandEnabled = settings.optBoolean(
            "nativeIslandEnabled",
            current.nativeIslandEnabled,
        ),
        superIslandEnabled = if (settings.has("superIslandEnabled")) {
            // When the modern key is present it wins, even if the older islandEnabled key
            // disagrees.
            settings.optBoolean("superIslandEnabled", current.superIslandEnabled)
        } else {
            // Files that carry only the older key take the flag from islandEnabled, and files with
            // neither keep the current value.
            settings.optBoolean("islandEnabled", current.superIslandEnabled)
        },
        disconnectSurfaceBehavior = settings.optString(
            "disconnectSurfaceBehavior",
            current.disconnectSurfaceBehavior,
        ).takeIf { it in setOf("hide", "keep") } ?: "hide",
        backgroundStablePriority = settings.optBoolean(
            "backgroundStablePriority",
            current.backgroundStablePriority,
        ),
        surfaceDisplay = settings
            .optJSONObject("surfaceDisplay")
            ?.let { display ->
                B9xSurfaceDisplaySettings(
                    superIslandSmallMetric = display.optString(
                        "superIslandSmallMetric",
                        current.surfaceDisplay.superIslandSmallMetric,
                    ),
                    superIslandBigLeftMetric = display.optString(
                        "superIslandBigLeftMetric",
                        current.surfaceDisplay.superIslandBigLeftMetric,
                    ),
                    superIslandBigRightMetric = display.optString(
                        "superIslandBigRightMetric",
                        current.surfaceDisplay.superIslandBigRightMetric,
                    ),
                    superIslandDetailOrder = display.optString(
                        "superIslandDetailOrder",
                        current.surfaceDisplay.superIslandDetailOrder,
                    ),
                    superIslandAodMetric = display.optString(
                        "superIslandAodMetric",
                        current.surfaceDisplay.superIslandAodMetric,
                    ),
                    superIslandProgressMetric = display.optString(
                        "superIslandProgressMetric",
                        current.surfaceDisplay.superIslandProgressMetric,
                    ).takeIf { it in setOf("fan", "output") } ?: current.surfaceDisplay.superIslandProgressMetric,
                    superIslandShowRpmRing = display.optBoolean(
                        "superIslandShowRpmRing",
                        current.surfaceDisplay.superIslandShowRpmRing,
                    ),
                    superIslandOuterGlow = display.optBoolean(
                        "superIslandOuterGlow",
                        current.surfaceDisplay.superIslandOuterGlow,
                    ),
                    superIslandOuterGlowArgb = display.optNullableInt(
                        "superIslandOuterGlowArgb",
                        current.surfaceDisplay.superIslandOuterGlowArgb,
                    ),
                    nativePrimaryMetric = display.optString(
                        "nativePrimaryMetric",
                        current.surfaceDisplay.nativePrimaryMetric,
                    ),
                    nativeDetailOrder = display.optString(
                        "nativeDetailOrder",
                        current.surfaceDisplay.nativeDetailOrder,
                    ),
                    notificationPrimaryMetric = display.optString(
                        "notificationPrimaryMetric",
                        current.surfaceDisplay.notificationPrimaryMetric,
                    ),
                    notificationDetailOrder = display.optString(
                        "notificationDetailOrder",
                        current.surfaceDisplay.notificationDetailOrder,
                    ),
                    superIslandButtonCount = display.optInt(
                        "superIslandButtonCount",
                        current.surfaceDisplay.superIslandButtonCount,
                    ),
                    superIslandButtons = display.optString(
                        "superIslandButtons",
                        current.surfaceDisplay.superIslandButtons,
                    ),
                    superIslandCycleModes = display.optString(
                        "superIslandCycleModes",
                        current.surfaceDisplay.superIslandCycleModes,
                    ).importCycleModes(schema, current.surfaceDisplay.superIslandCycleModes),
                    nativeButtonCount = display.optInt(
                        "nativeButtonCount",
                        current.surfaceDisplay.nativeButtonCount,
                    ),
                    nativeButtons = display.optString(
                        "nativeButtons",
                        current.surfaceDisplay.nativeButtons,
                    ),
                    nativeCycleModes = display.optString(
                        "nativeCycleModes",
                        current.surfaceDisplay.nativeCycleModes,
                    ).importCycleModes(schema, current.surfaceDisplay.nativeCycleModes),
                    notificationButtonCount = display.optInt(
                        "notificationButtonCount",
                        current.surfaceDisplay.notificationButtonCount,
                    ),
                    notificationButtons = display.optString(
                        "notificationButtons",
                        current.surfaceDisplay.notificationButtons,
                    ),
                    notificationCycleModes = display.optString(
                        "notificationCycleModes",
                        current.surfaceDisplay.notificationCycleModes,
                    ).importCycleModes(schema, current.surfaceDisplay.notificationCycleModes),
                    notificationHideIcon = display.optBoolean(
                        "notificationHideIcon",
                        current.surfaceDisplay.notificationHideIcon,
                    ),
                ).normalized()
            } ?: current.surfaceDisplay,
        connectionPopup = settings
            .optJSONObject("connectionPopup")
            ?.let { popup ->
                B9xConnectionPopupSettings(
                    enabled = popup.optBoolean("enabled", current.connectionPopup.enabled),
                    externalEnabled = popup.optBoolean(
                        "externalEnabled",
                        current.connectionPopup.externalEnabled,
                    ),
                    continuousScan = popup.optBoolean(
                        "continuousScan",
                        current.connectionPopup.continuousScan,
                    ),
                    savedOnly = popup.optBoolean(
                        "savedOnly",
                        current.connectionPopup.savedOnly,
                    ),
                    landscapeGuard = popup.optBoolean(
                        "landscapeGuard",
                        current.connectionPopup.landscapeGuard,
                    ),
                    contentMode = popup.optString(
                        "contentMode",
                        current.connectionPopup.contentMode,
                    ),
                    customTitle = popup.optString(
                        "customTitle",
                        current.connectionPopup.customTitle,
                    ),
                    customSubtitle = popup.optString(
                        "customSubtitle",
                        current.connectionPopup.customSubtitle,
                    ),
                    primaryLabel = popup.optString(
                        "primaryLabel",
                        current.connectionPopup.primaryLabel,
                    ),
                    buttonFollowTheme = popup.optBoolean(
                        "buttonFollowTheme",
                        current.connectionPopup.buttonFollowTheme,
                    ),
                    backgroundUri = popup.optNullableString(
                        "backgroundUri",
                        current.connectionPopup.backgroundUri,
                    ),
                    backgroundMediaType = popup.optString(
                        "backgroundMediaType",
                        current.connectionPopup.backgroundMediaType,
                    ),
                    deviceImageUri = popup.optNullableString(
                        "deviceImageUri",
                        current.connectionPopup.deviceImageUri,
                    ),
                ).normalized()
            } ?: current.connectionPopup,
        deviceChannel = CoolerDeviceCatalog.normalizeChannel(
            settings.optString("deviceChannel", current.deviceChannel),
        ).takeIf { it in BACKUP_DEVICE_CHANNELS } ?: current.deviceChannel,
        demoModeEnabled = false,
        autoRestoreMode = settings.optBoolean("autoRestoreMode", current.autoRestoreMode),
        overclockMemoryEnabled = settings.optBoolean(
            "overclockMemoryEnabled",
            current.overclockMemoryEnabled,
        ),
        rememberedSmartPreset = settings
            .optInt("rememberedSmartPreset", current.rememberedSmartPreset)
            .coerceIn(0, 2),
        rememberedSmartPresetExplicit = settings.optBoolean(
            "rememberedSmartPresetExplicit",
            current.rememberedSmartPresetExplicit,
        ),
        rememberedManualPreset = settings
            .optInt("rememberedManualPreset", current.rememberedManualPreset)
            .coerceIn(0, 9),
        rememberedCustomCurve = settings.optString(
            "rememberedCustomCurve",
            current.rememberedCustomCurve,
        ),
        rememberedB8xExpertTargetC = settings
            .optInt("rememberedB8xExpertTargetC", current.rememberedB8xExpertTargetC)
            .coerceIn(0, 16),
        rememberedB8xExpertWindRpm = settings
            .optInt("rememberedB8xExpertWindRpm", current.rememberedB8xExpertWindRpm)
            .coerceIn(4000, 5500),
        automationMaster = settings.optBoolean("automationMaster", current.automationMaster),
        chargingAutomationEnabled = settings.optBoolean(
            "chargingAutomationEnabled",
            current.chargingAutomationEnabled,
        ),
        chargingTargetMode = settings.optInt(
            "chargingTargetMode",
            current.chargingTargetMode,
        ).takeIf { it in setOf(0, 1, 2, 4, 100, 101) } ?: 0,
        chargingTargetPreset = settings
            .optInt("chargingTargetPreset", current.chargingTargetPreset)
            .coerceIn(0, 9),
        chargingRestoreOnUnplug = settings.optBoolean(
            "chargingRestoreOnUnplug",
            current.chargingRestoreOnUnplug,
        ),
        chargingShutdownOnUnplugIfAutoStarted = settings.optBoolean(
            "chargingShutdownOnUnplugIfAutoStarted",
            current.chargingShutdownOnUnplugIfAutoStarted,
        ),
        chargingFullShutdownEnabled = settings.optBoolean(
            "chargingFullShutdownEnabled",
            current.chargingFullShutdownEnabled,
        ),
        chargingFullShutdownDelayMinutes = settings
            .optInt(
                "chargingFullShutdownDelayMinutes",
                current.chargingFullShutdownDelayMinutes,
            )
            .coerceIn(1, 240),
        gameAutomationEnabled = settings.optBoolean(
            "gameAutomationEnabled",
            current.gameAutomationEnabled,
        ),
        gamePackages = settings.optString("gamePackages", current.gamePackages),
        gameTargetMode = settings.optInt(
            "gameTargetMode",
            current.gameTargetMode,
        ).takeIf { it in setOf(0, 1, 2, 4, 100, 101) } ?: 0,
        gameTargetPreset = settings.optInt("gameTargetPreset", current.gameTargetPreset).coerceIn(0, 9),
        batteryAutomationEnabled = settings.optBoolean(
            "batteryAutomationEnabled",
            current.batteryAutomationEnabled,
        ),
        batteryHotThreshold = if (schema == 30) {
            // A schema-30 backup ignores its stored hot threshold and imports 40.
            40f
        } else {
            // Other schemas read the stored threshold and clamp it to 31..50; the recover
            // threshold is checked against this value at the end.
            settings.optDouble("batteryHotThreshold", current.batteryHotThreshold.toDouble())
                .toFloat()
                .coerceIn(31f, 50f)
        },
        batteryRecoverThreshold = if (schema == 30) {
            // Schema 30 also fixes the recover threshold at 37, three degrees under the fixed hot
            // value.
            37f
        } else {
            // Otherwise the stored recover value is clamped to 25..49 before the final gap check
            // against the hot threshold.
            settings.optDouble(
                "batteryRecoverThreshold",
                current.batteryRecoverThreshold.toDouble(),
            )
                .toFloat()
                .coerceIn(25f, 49f)
        },
        batteryTargetMode = if (schema == 30) {
            // Schema 30 imports target mode 0 regardless of the file.
            0
        } else {
            // Any mode outside 0, 1, 2, 4, 100 and 101 becomes 0.
            settings.optInt("batteryTargetMode", current.batteryTargetMode)
                .takeIf { it in setOf(0, 1, 2, 4, 100, 101) }
                ?: 0
        },
        batteryTargetPreset = if (schema == 30) {
            // Schema 30 imports preset 2 regardless of the file.
            2
        } else {
            // Other schemas read the preset and clamp it to 0..9.
            settings.optInt("batteryTargetPreset", current.batteryTargetPreset).coerceIn(0, 9)
        },
        softwareThermalMode = settings.optInt(
            "softwareThermalMode",
            current.softwareThermalMode,
        ).takeIf { it in setOf(-1, 100, 101, 102) }
            ?: -1,
        redMagicSoftwareCurve = settings.optString(
            "redMagicSoftwareCurve",
            current.redMagicSoftwareCurve,
        ),
        batteryControlTargetC = settings
            .optDouble("batteryControlTargetC", current.batteryControlTargetC.toDouble())
            .toFloat()
            .coerceIn(20f, 49.5f),
        batteryControlUpperC = if (schema >= 31) {
            // From schema 31 the upper limit is read directly; the 20.5..50 clamp after the if
            // applies to both branches.
            settings
                .optDouble("batteryControlUpperC", current.batteryControlUpperC.toDouble())
                .toFloat()
        } else {
            // Older backups derive the upper limit from the stored target plus 1, using the raw
            // target: a target of 38.5 gives 39.5, while a target of 60 is clamped to 49.5 but
            // gives an upper limit of 61, which clamps to 50.
            settings
                .optDouble("batteryControlTargetC", current.batteryControlTargetC.toDouble())
                .toFloat() + 1f
        }.coerceIn(20.5f, 50f),
        batteryControlResponsePercent = if (schema >= 31) {
            // 取整到 20 的步长，范围 20-100
            ((settings.optInt("batteryControlResponsePercent", 60).coerceIn(20, 100) + 10) / 20)
                .coerceIn(1, 5) * 20
        } else {
            // Backups before schema 31 always get 60. From 31 the stored value is clamped to
            // 20..100, then (value + 10) / 20 rounds half up to a multiple of 20: 50 gives 60, 69
            // gives 60, 70 gives 80.
            60
        },
        coolerControlTargetC = settings
            .optDouble("coolerControlTargetC", current.coolerControlTargetC.toDouble())
            .toFloat()
            .coerceIn(-20f, 30f),
        batteryThermalLight = settings.optThermalLight(
            "batteryThermalLight",
            current.batteryThermalLight,
        ),
        coolerThermalLight = settings.optThermalLight(
            "coolerThermalLight",
            current.coolerThermalLight,
        ),
        smartModeLight = settings.optThermalLight("smartModeLight", current.smartModeLight),
        manualModeLight = settings.optThermalLight("manualModeLight", current.manualModeLight),
        expertModeLight = settings.optThermalLight("expertModeLight", current.expertModeLight),
        customModeLight = settings.optThermalLight("customModeLight", current.customModeLight),
        overclockModeLight = settings.optThermalLight(
            "overclockModeLight",
            current.overclockModeLight,
        ),
        softwareSavedCurve = settings.optString(
            "softwareSavedCurve",
            current.softwareSavedCurve,
        ),
        softwareBaseMode = settings.optInt("softwareBaseMode", current.softwareBaseMode),
        softwareBasePreset = settings.optInt("softwareBasePreset", current.softwareBasePreset),
        manualOverrideSeconds = settings
            .optInt("manualOverrideSeconds", current.manualOverrideSeconds)
            .coerceIn(10, 600),
    )
    // Before schema 22 all seven light profiles go through migrateLegacyCollisionProfile, so only
    // their mode-21 speeds change; this runs after optThermalLight has normalized each profile.
    val migrated = if (schema < 22) {
        // Only the light fields change; every other imported value is copied unchanged.
        imported.copy(
            batteryThermalLight = migrateLegacyCollisionProfile(imported.batteryThermalLight),
            coolerThermalLight = migrateLegacyCollisionProfile(imported.coolerThermalLight),
            smartModeLight = migrateLegacyCollisionProfile(imported.smartModeLight),
            manualModeLight = migrateLegacyCollisionProfile(imported.manualModeLight),
            expertModeLight = migrateLegacyCollisionProfile(imported.expertModeLight),
            customModeLight = migrateLegacyCollisionProfile(imported.customModeLight),
            overclockModeLight = migrateLegacyCollisionProfile(imported.overclockModeLight),
        )
    } else {
        // Schema 22 and newer use the profiles as imported.
        imported
    }
    // The upper limit must sit at least 0.5 above the target; for example, target 40 with upper
    // 40.2 becomes upper 40.5.
    val deadbandSafe = if (migrated.batteryControlUpperC < migrated.batteryControlTargetC + 0.5f) {
        // The target is clamped to at most 49.5, so target plus 0.5 never exceeds 50 and the cap
        // keeps the upper value inside its range.
        migrated.copy(
            batteryControlUpperC = (migrated.batteryControlTargetC + 0.5f)
                .coerceAtMost(50f),
        )
    } else {
        // A gap of 0.5 or more is left as imported.
        migrated
    }
    // The recover threshold must be at least 1 below the hot threshold; hot 40 with recover 45
    // becomes recover 39. This if-expression is the block's value and so the function's result.
    if (deadbandSafe.batteryRecoverThreshold > deadbandSafe.batteryHotThreshold - 1f) {
        // The lowered value is held at 25 or above, the bottom of the recover range.
        deadbandSafe.copy(
            batteryRecoverThreshold = (deadbandSafe.batteryHotThreshold - 1f)
                .coerceAtLeast(25f),
        )
    } else {
        // A gap of one degree or more is kept unchanged.
        deadbandSafe
    }
}.getOrNull()

/**
 * Normalizes a comma-separated cycle-mode string with the given fallback; schemas from 25 on
 * return that result directly.
 */
private fun String.importCycleModes(schema: Int, fallback: String): String {
    // The stored string is normalized against the current list first, so an unusable value from
    // the file falls back to it.
    val normalized = normalizeSurfaceCycleModes(this, fallback)
    if (schema >= 25) return normalized
    // Older schemas are split into trimmed, non-blank tokens so the two entries below can be
    // appended once each.
    val parts = normalized.split(',')
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .toMutableList()
    // "battery" and "target" are appended to the end only when missing: "fan,output" becomes
    // "fan,output,battery,target" before the final normalization.
    if ("battery" !in parts) parts += "battery"
    if ("target" !in parts) parts += "target"
    // The final normalization uses the one-argument overload, so no fallback from the caller
    // applies at this step.
    return normalizeSurfaceCycleModes(parts.joinToString(","))
}

/**
 * Reads only the root runtimeLogEnabled flag, independent of the settings import, returning
 * fallback for malformed JSON, a schema outside 1..BACKUP_SCHEMA or a missing key.
 */
fun parsePortableRuntimeLogEnabled(json: String, fallback: Boolean): Boolean = runCatching {
    // A parse exception is caught by runCatching, and getOrDefault turns it into fallback.
    val root = JSONObject(json)
    // Uses the same schema range as parsePortableBackup, but does not require a "settings" object.
    val schema = root.optInt("schema", -1)
    // Accepting the schema only gates this one boolean; the settings content is not checked here.
    if (schema !in 1..BACKUP_SCHEMA) fallback else root.optBoolean("runtimeLogEnabled", fallback)
}.getOrDefault(fallback)
