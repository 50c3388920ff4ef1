/*
 * Upgrades a stored preferences snapshot, in place, to the current settings schema, then records
 * the running app version code. applyMigrations reads SETTINGS_SCHEMA_VERSION once, treating a
 * missing value as 0. It then runs, in ascending order, every versioned block whose number is
 * above that stored value, so a store at 20 runs blocks 21 through 40. Each block ends by writing
 * its own number as the new schema version. Later blocks read values that earlier blocks have just
 * written, but their conditions still compare against the version captured at the start. The three
 * private helpers at the bottom each rewrite one key for those blocks.
 */
package com.b9x.controller.data.preferences

import android.bluetooth.BluetoothAdapter
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import com.b9x.controller.b9x.model.CoolerDeviceCatalog
import com.b9x.controller.br62.Br62Protocol
import com.b9x.controller.data.preferences.B9xPreferences.Keys
import com.b9x.controller.redmagic.RedMagicProtocol
import java.util.Locale

/**
 * Every read and write goes through the one mutable snapshot, so moving a block changes what the
 * blocks after it see; LAST_APP_VERSION_CODE is written at the end even when no block ran.
 */
internal fun B9xPreferences.applyMigrations(preferences: MutablePreferences, currentVersionCode: Int) {
    // A missing version counts as 0, so a fresh or unversioned store runs every block; most of
    // those blocks only fill in defaults.
    val version = preferences[Keys.SETTINGS_SCHEMA_VERSION] ?: 0

    if (version < 14) {
        // Tokens are trimmed, filtered to the three known features and deduplicated in first-seen
        // order, so " timer,light,timer,foo" becomes "timer,light"; a stored list with no known
        // token becomes an empty string, because the default applies only when the key is missing.
        preferences[Keys.HOME_QUICK_FEATURES] = (preferences[Keys.HOME_QUICK_FEATURES] ?: "light,protection,timer")
            .split(',')
            .map { it.trim() }
            .filter { it in setOf("light", "protection", "timer") }
            .distinct()
            .joinToString(",")
        // Each surface's button list is rewritten even when present, and a missing list is
        // normalized from an empty string.
        normalizeActionsKey(preferences, Keys.SUPER_ISLAND_BUTTONS)
        normalizeActionsKey(preferences, Keys.NATIVE_BUTTONS)
        normalizeActionsKey(preferences, Keys.NOTIFICATION_BUTTONS)
        // Counts default to 3 and are clamped to 0..9, so 12 becomes 9 and -1 becomes 0.
        preferences[Keys.SUPER_ISLAND_BUTTON_COUNT] = (preferences[Keys.SUPER_ISLAND_BUTTON_COUNT] ?: 3).coerceIn(0, 9)
        preferences[Keys.NATIVE_BUTTON_COUNT] = (preferences[Keys.NATIVE_BUTTON_COUNT] ?: 3).coerceIn(0, 9)
        preferences[Keys.NOTIFICATION_BUTTON_COUNT] = (preferences[Keys.NOTIFICATION_BUTTON_COUNT] ?: 3).coerceIn(0, 9)
        // Any media type other than image or video, including an empty string, resets to image.
        preferences[Keys.CONNECTION_POPUP_BACKGROUND_MEDIA_TYPE] = (preferences[Keys.CONNECTION_POPUP_BACKGROUND_MEDIA_TYPE] ?: "image")
            .let { if (it in setOf("image", "video")) it else "image" }
        // Written only when absent, so a stored true survives.
        if (preferences[Keys.NOTIFICATION_HIDE_ICON] == null) {
            preferences[Keys.NOTIFICATION_HIDE_ICON] = false
        }
        preferences[Keys.SETTINGS_SCHEMA_VERSION] = 14
    }

    if (version < 15) {
        // A missing channel is passed to normalizeDeviceChannel as null.
        preferences[Keys.DEVICE_CHANNEL] = normalizeDeviceChannel(preferences[Keys.DEVICE_CHANNEL])
        preferences[Keys.ORIENTATION_MODE] = (preferences[Keys.ORIENTATION_MODE] ?: "system")
            .let { if (it in setOf("system", "portrait", "landscape")) it else "system" }
        // The same filter as block 14; running it again on its own output gives the same string.
        preferences[Keys.HOME_QUICK_FEATURES] = (preferences[Keys.HOME_QUICK_FEATURES] ?: "light,protection,timer")
            .split(',')
            .map { it.trim() }
            .filter { it in setOf("light", "protection", "timer") }
            .distinct()
            .joinToString(",")
        // "header" is replaced before filtering, so "header,quick,overview" becomes
        // "overview,quick,overview" and then "overview,quick" after distinct; the replace works on
        // substrings, so a token such as "headerx" turns into "overviewx" and is dropped.
        preferences[Keys.HOME_SECTIONS] = (preferences[Keys.HOME_SECTIONS] ?: "overview,automation,mode,quick")
            .split(',')
            .map { it.trim().replace("header", "overview") }
            .filter { it in setOf("overview", "automation", "mode", "quick") }
            .distinct()
            .joinToString(",")
        normalizeActionsKey(preferences, Keys.SUPER_ISLAND_BUTTONS)
        normalizeActionsKey(preferences, Keys.NATIVE_BUTTONS)
        normalizeActionsKey(preferences, Keys.NOTIFICATION_BUTTONS)
        // The legacy flag is copied only when the new key is absent, so an existing
        // SUPER_ISLAND_ENABLED wins; the legacy key is removed either way.
        if (preferences[Keys.SUPER_ISLAND_ENABLED] == null && preferences[Keys.LEGACY_ISLAND_ENABLED] != null) {
            preferences[Keys.SUPER_ISLAND_ENABLED] = preferences[Keys.LEGACY_ISLAND_ENABLED] ?: false
        }
        preferences.remove(Keys.LEGACY_ISLAND_ENABLED)
        preferences[Keys.SETTINGS_SCHEMA_VERSION] = 15
    }

    if (version < 16) {
        // v16：设备通道整体重置为 auto。
        preferences[Keys.DEVICE_CHANNEL] = "auto"
        preferences[Keys.SETTINGS_SCHEMA_VERSION] = 16
    }

    if (version < 17) {
        // Each flag is filled only when missing: the liquid-glass bottom bar defaults on and the
        // other four default off.
        if (preferences[Keys.LIQUID_GLASS_BOTTOM_BAR] == null) preferences[Keys.LIQUID_GLASS_BOTTOM_BAR] = true
        if (preferences[Keys.GLASS_CARDS_ENABLED] == null) preferences[Keys.GLASS_CARDS_ENABLED] = false
        if (preferences[Keys.LIQUID_GLOW_ENABLED] == null) preferences[Keys.LIQUID_GLOW_ENABLED] = false
        if (preferences[Keys.TRANSPARENT_BOTTOM_BAR] == null) preferences[Keys.TRANSPARENT_BOTTOM_BAR] = false
        if (preferences[Keys.HIDE_BOTTOM_BAR_TEXT] == null) preferences[Keys.HIDE_BOTTOM_BAR_TEXT] = false
        preferences[Keys.SETTINGS_SCHEMA_VERSION] = 17
    }

    if (version < 18) {
        // Blur defaults on only when the key is absent.
        if (preferences[Keys.GLASS_CARD_BLUR_ENABLED] == null) preferences[Keys.GLASS_CARD_BLUR_ENABLED] = true
        preferences[Keys.SETTINGS_SCHEMA_VERSION] = 18
    }

    if (version < 19) {
        // V19：
        //   - demo_mode_enabled 偏好强制归零
        //   - device_channel 经 normalizeDeviceChannel 规整，原有选择保留
        preferences[Keys.DEVICE_CHANNEL] = normalizeDeviceChannel(preferences[Keys.DEVICE_CHANNEL] ?: "auto")
        // Demo mode is forced off whatever its stored value; block 37 does the same again.
        preferences[Keys.DEMO_MODE_ENABLED] = false
        preferences[Keys.SETTINGS_SCHEMA_VERSION] = 19
    }

    if (version < 20) {
        if (preferences[Keys.LIQUID_GLASS_SWITCHES_ENABLED] == null) preferences[Keys.LIQUID_GLASS_SWITCHES_ENABLED] = false
        preferences[Keys.SETTINGS_SCHEMA_VERSION] = 20
    }

    if (version < 21) {
        // 校验上次设备地址：无效则清掉地址与名字；
        // 有效时名字为空按通道补默认名，名字与通道不符则通道回到 auto。
        val storedAddress = preferences[Keys.LAST_DEVICE_ADDRESS]?.trim()
        // checkBluetoothAddress accepts only the uppercase colon-separated form, so a lowercase
        // stored address fails here and is cleared; runCatching turns any thrown exception into
        // false.
        val validAddress = storedAddress?.takeIf { address ->
            runCatching { BluetoothAdapter.checkBluetoothAddress(address) }.getOrDefault(false)
        }
        // A missing address leaves everything as it is; an invalid one drops both the address and
        // the name; a valid one is written back trimmed and its name is reconciled with the
        // channel.
        if (storedAddress != null && validAddress == null) {
            preferences.remove(Keys.LAST_DEVICE_ADDRESS)
            preferences.remove(Keys.LAST_DEVICE_NAME)
        } else if (validAddress != null) {
            preferences[Keys.LAST_DEVICE_ADDRESS] = validAddress
            val channel = normalizeDeviceChannel(preferences[Keys.DEVICE_CHANNEL])
            val lastName = preferences[Keys.LAST_DEVICE_NAME]?.trim() ?: ""
            // A blank name under a non-auto channel gets a default display name chosen by the base
            // channel, e.g. base "br62" gives "Black Shark MagCooler 6Pro"; any unlisted base
            // falls back to the generic name.
            if (lastName.isBlank() && channel != "auto") {
                preferences[Keys.LAST_DEVICE_NAME] = when (baseDeviceChannel(channel)) {
                    "b6x" -> "Flydigi B6X"
                    "b7x" -> "Flydigi B7X"
                    "b8x" -> "Flydigi B8X"
                    "b9x" -> "Flydigi B9X"
                    "br41" -> "BLACKSHARK_COOLER_BR41"
                    "br42" -> "BLACKSHARK_COOLER_BR42"
                    "br52" -> "Black Shark MagCooler 5pro"
                    "br62" -> "Black Shark MagCooler 6Pro"
                    "redmagic_5_pro" -> "RM Magcooler 5pro"
                    "redmagic_6_pro" -> "RM Magcooler 6"
                    "redmagic_6_pro_plus" -> "PA1246"
                    "redmagic_8_pro" -> "RM Magcooler 8pro"
                    else -> "散热器"
                }
            } else if (lastName.isNotBlank()) {
                // Flydigi families match by a case-insensitive model substring, BR41/42/52 compare
                // catalog base channels, BR62 uses its name check, RedMagic compares the
                // protocol's channel for the name, and any other channel counts as a match; e.g.
                // channel b8x with name "Flydigi B9X" fails.
                val matchesChannel = when (baseDeviceChannel(channel)) {
                    "b6x" -> lastName.contains("B6X", ignoreCase = true)
                    "b7x" -> lastName.contains("B7X", ignoreCase = true)
                    "b8x" -> lastName.contains("B8X", ignoreCase = true)
                    "b9x" -> lastName.contains("B9X", ignoreCase = true)
                    "br41", "br42", "br52" ->
                        CoolerDeviceCatalog.baseChannel(channelFromDeviceName(lastName)) == baseDeviceChannel(channel)
                    "br62" -> Br62Protocol.looksLikeBr62Name(lastName)
                    "redmagic_5_pro", "redmagic_6_pro", "redmagic_6_pro_plus", "redmagic_8_pro" ->
                        RedMagicProtocol.channelFromName(lastName) == baseDeviceChannel(channel)
                    else -> true
                }
                // On a mismatch only the channel falls back to auto; the stored name is kept.
                if (!matchesChannel) {
                    preferences[Keys.DEVICE_CHANNEL] = "auto"
                }
            }
        }
        // Auto reconnect defaults on whether or not an address exists; block 26 can later turn it
        // off.
        if (preferences[Keys.AUTO_RECONNECT] == null) {
            preferences[Keys.AUTO_RECONNECT] = true
        }
        preferences[Keys.SETTINGS_SCHEMA_VERSION] = 21
    }

    if (version < 22) {
        if (preferences[Keys.OVERCLOCK_MEMORY_ENABLED] == null) {
            preferences[Keys.OVERCLOCK_MEMORY_ENABLED] = false
        }
        // Smart preset defaults to 0 and is clamped to 0..2, manual defaults to 1 and is clamped
        // to 0..9; both curves become empty strings only when missing.
        preferences[Keys.REMEMBERED_SMART_PRESET] = (preferences[Keys.REMEMBERED_SMART_PRESET] ?: 0).coerceIn(0, 2)
        preferences[Keys.REMEMBERED_MANUAL_PRESET] = (preferences[Keys.REMEMBERED_MANUAL_PRESET] ?: 1).coerceIn(0, 9)
        if (preferences[Keys.REMEMBERED_CUSTOM_CURVE] == null) preferences[Keys.REMEMBERED_CUSTOM_CURVE] = ""
        if (preferences[Keys.REDMAGIC_SOFTWARE_CURVE] == null) preferences[Keys.REDMAGIC_SOFTWARE_CURVE] = ""
        preferences[Keys.SETTINGS_SCHEMA_VERSION] = 22
    }

    if (version < 23) {
        // Light profiles that are not stored are skipped by migrateCollisionSpeed, so no new keys
        // are created.
        listOf(
            Keys.BATTERY_THERMAL_LIGHT_PROFILE,
            Keys.COOLER_THERMAL_LIGHT_PROFILE,
            Keys.SMART_MODE_LIGHT_PROFILE,
            Keys.MANUAL_MODE_LIGHT_PROFILE,
            Keys.EXPERT_MODE_LIGHT_PROFILE,
            Keys.CUSTOM_MODE_LIGHT_PROFILE,
            Keys.OVERCLOCK_MODE_LIGHT_PROFILE,
        ).forEach { key -> migrateCollisionSpeed(preferences, key) }
        preferences[Keys.SETTINGS_SCHEMA_VERSION] = 23
    }

    if (version < 24) {
        // 没有已保存设备时，把上次连接的设备记录迁入设备列表；
        // 已有列表时校正活动设备与默认设备，并同步上次设备的地址、名字和通道。
        val savedDevices = decodeSavedDevices(preferences[Keys.SAVED_DEVICES])
        // With no saved devices, the last device is seeded only if its address, once trimmed and
        // uppercased, validates; otherwise the list and both ids stay unset.
        if (savedDevices.isEmpty()) {
            val address = preferences[Keys.LAST_DEVICE_ADDRESS]
                ?.trim()
                ?.uppercase(Locale.ROOT)
                ?.takeIf { candidate ->
                    runCatching { BluetoothAdapter.checkBluetoothAddress(candidate) }.getOrDefault(false)
                }
            if (address != null) {
                // A blank name falls back to the generic name; the stored channel is used unless
                // it is auto, in which case the channel is inferred from the name.
                val name = preferences[Keys.LAST_DEVICE_NAME]?.trim()?.takeIf { !it.isBlank() } ?: "飞智散热器"
                val channel = normalizeDeviceChannel(preferences[Keys.DEVICE_CHANNEL]).takeIf { it != "auto" }
                    ?: channelFromDeviceName(name)
                // The uppercased address fills the first two constructor arguments, and the new
                // device becomes both active and default.
                val device = B9xSavedDevice(address, address, name, channel)
                preferences[Keys.SAVED_DEVICES] = encodeSavedDevices(listOf(device))
                preferences[Keys.ACTIVE_DEVICE_ID] = device.id
                preferences[Keys.DEFAULT_DEVICE_ID] = device.id
            }
        } else {
            // A stored active id survives only if it names a saved device, otherwise the first
            // device is used; the default id falls back to the active id, so the first { } below
            // always finds a device.
            val activeId = preferences[Keys.ACTIVE_DEVICE_ID]
                ?.takeIf { selected -> savedDevices.any { it.id == selected } }
                ?: savedDevices.first().id
            val defaultId = preferences[Keys.DEFAULT_DEVICE_ID]
                ?.takeIf { selected -> savedDevices.any { it.id == selected } }
                ?: activeId
            val activeDevice = savedDevices.first { it.id == activeId }
            preferences[Keys.ACTIVE_DEVICE_ID] = activeId
            preferences[Keys.DEFAULT_DEVICE_ID] = defaultId
            // The last-device mirror is overwritten from the active device; the global channel
            // changes only when the device's channel is not auto.
            preferences[Keys.LAST_DEVICE_ADDRESS] = activeDevice.bleAddress
            preferences[Keys.LAST_DEVICE_NAME] = activeDevice.name
            if (activeDevice.channel != "auto") {
                preferences[Keys.DEVICE_CHANNEL] = activeDevice.channel
            }
        }
        preferences[Keys.SETTINGS_SCHEMA_VERSION] = 24
    }

    if (version < 25) {
        // Each transition type and duration is filled only when absent: 260 for push and 240 for
        // both pop variants.
        if (preferences[Keys.TRANSITION_ANIM_TYPE] == null) {
            preferences[Keys.TRANSITION_ANIM_TYPE] = "BINGHUAN_3"
        }
        if (preferences[Keys.POP_TRANSITION_ANIM_TYPE] == null) {
            preferences[Keys.POP_TRANSITION_ANIM_TYPE] = "BINGHUAN_3"
        }
        if (preferences[Keys.PREDICTIVE_POP_ANIM_TYPE] == null) {
            preferences[Keys.PREDICTIVE_POP_ANIM_TYPE] = "BINGHUAN_3"
        }
        if (preferences[Keys.TRANSITION_ANIM_DURATION] == null) {
            preferences[Keys.TRANSITION_ANIM_DURATION] = 260
        }
        if (preferences[Keys.POP_TRANSITION_ANIM_DURATION] == null) {
            preferences[Keys.POP_TRANSITION_ANIM_DURATION] = 240
        }
        if (preferences[Keys.PREDICTIVE_POP_ANIM_DURATION] == null) {
            preferences[Keys.PREDICTIVE_POP_ANIM_DURATION] = 240
        }
        preferences[Keys.SETTINGS_SCHEMA_VERSION] = 25
    }

    // 25 → 26：通知系通道互斥。
    // 同一时刻只能展示一种"通知系"呈现：超级岛 / 原生岛 / 状态通知（也可全关）；
    // 若三者都被打开，按优先级（超级岛 > 原生岛 > 状态通知）保留唯一一个，其余归零。
    // 同时 normalize 一遍 savedDevices + device_channel：把"名字能识别但仍是 auto"的设备直接落实通道。
    if (version < 26) {
        // Missing flags read as false; the first true in the order super, native, enhanced wins,
        // e.g. native and enhanced both true leaves only native on, and the last branch writes all
        // three as explicit false.
        val superNow = preferences[Keys.SUPER_ISLAND_ENABLED] ?: false
        val nativeNow = preferences[Keys.NATIVE_ISLAND_ENABLED] ?: false
        val enhanceNow = preferences[Keys.ENHANCED_NOTIFICATION] ?: false
        if (superNow) {
            preferences[Keys.SUPER_ISLAND_ENABLED] = true
            preferences[Keys.NATIVE_ISLAND_ENABLED] = false
            preferences[Keys.ENHANCED_NOTIFICATION] = false
        } else if (nativeNow) {
            preferences[Keys.SUPER_ISLAND_ENABLED] = false
            preferences[Keys.NATIVE_ISLAND_ENABLED] = true
            preferences[Keys.ENHANCED_NOTIFICATION] = false
        } else if (enhanceNow) {
            preferences[Keys.SUPER_ISLAND_ENABLED] = false
            preferences[Keys.NATIVE_ISLAND_ENABLED] = false
            preferences[Keys.ENHANCED_NOTIFICATION] = true
        } else {
            preferences[Keys.SUPER_ISLAND_ENABLED] = false
            preferences[Keys.NATIVE_ISLAND_ENABLED] = false
            preferences[Keys.ENHANCED_NOTIFICATION] = false
        }
        // Removing an absent key has no effect, so this is harmless when block 15 already removed
        // it.
        preferences.remove(Keys.LEGACY_ISLAND_ENABLED)

        if (preferences[Keys.CONNECTION_POPUP_ENABLED] == null) {
            // 连接同步弹窗默认开。
            preferences[Keys.CONNECTION_POPUP_ENABLED] = true
        }

        // 当前通道是 auto，但 last 设备名能识别出通道 → 落实到具体通道。
        val lastName = preferences[Keys.LAST_DEVICE_NAME]?.trim()
        // An auto channel adopts the channel inferred from the last name when there is one; if an
        // address is stored but neither the channel nor the name resolves, auto reconnect is
        // switched off instead.
        val currentChannel = normalizeDeviceChannel(preferences[Keys.DEVICE_CHANNEL])
        val nameChannel = channelFromDeviceName(lastName)
        if (currentChannel == "auto" && nameChannel != "auto") {
            preferences[Keys.DEVICE_CHANNEL] = nameChannel
        } else if (preferences[Keys.LAST_DEVICE_ADDRESS] != null &&
            currentChannel == "auto" &&
            nameChannel == "auto"
        ) {
            // 上次设备的通道与名字都无法识别 → 关掉自动重连。
            preferences[Keys.AUTO_RECONNECT] = false
        }

        // 已保存设备中 channel 仍是 auto、但名字能识别出通道的，补上推断出的通道。
        val deviceList = decodeSavedDevices(preferences[Keys.SAVED_DEVICES]).map { device ->
            val newChannel = channelFromDeviceName(device.name)
            // Only devices still on auto take the inferred channel, so a known channel is never
            // replaced; an empty list is not written, so a missing key stays missing.
            if (device.channel == "auto" && newChannel != "auto") {
                device.copy(channel = newChannel)
            } else device
        }
        if (deviceList.isNotEmpty()) {
            preferences[Keys.SAVED_DEVICES] = encodeSavedDevices(deviceList)
        }

        preferences[Keys.SETTINGS_SCHEMA_VERSION] = 26
    }

    if (version < 27) {
        // V27：断开时的呈现策略只允许 hide / keep，其它值归为 hide。
        val behavior = preferences[Keys.DISCONNECT_SURFACE_BEHAVIOR]
        // A missing value is not in the set either, so it is also written as "hide".
        if (behavior !in setOf("hide", "keep")) {
            preferences[Keys.DISCONNECT_SURFACE_BEHAVIOR] = "hide"
        }
        preferences[Keys.SETTINGS_SCHEMA_VERSION] = 27
    }

    if (version < 28) {
        // V28：三个呈现面的循环序列统一归一化，缺失时使用 smart,manual,custom。
        preferences[Keys.SUPER_ISLAND_CYCLE_MODES] = normalizeSurfaceCycleModes(
            preferences[Keys.SUPER_ISLAND_CYCLE_MODES] ?: "smart,manual,custom",
        )
        // Each surface is normalized on its own, and the default sequence applies only when that
        // key is missing.
        preferences[Keys.NATIVE_CYCLE_MODES] = normalizeSurfaceCycleModes(
            preferences[Keys.NATIVE_CYCLE_MODES] ?: "smart,manual,custom",
        )
        preferences[Keys.NOTIFICATION_CYCLE_MODES] = normalizeSurfaceCycleModes(
            preferences[Keys.NOTIFICATION_CYCLE_MODES] ?: "smart,manual,custom",
        )
        preferences[Keys.SETTINGS_SCHEMA_VERSION] = 28
    }

    if (version < 29) {
        // V29：再次升级三个呈现面的循环序列。
        preferences[Keys.SUPER_ISLAND_CYCLE_MODES] = upgradeCycle(
            preferences[Keys.SUPER_ISLAND_CYCLE_MODES],
        )
        // A missing key reaches upgradeCycle as null and is treated as an empty sequence.
        preferences[Keys.NATIVE_CYCLE_MODES] = upgradeCycle(
            preferences[Keys.NATIVE_CYCLE_MODES],
        )
        preferences[Keys.NOTIFICATION_CYCLE_MODES] = upgradeCycle(
            preferences[Keys.NOTIFICATION_CYCLE_MODES],
        )
        preferences[Keys.SETTINGS_SCHEMA_VERSION] = 29
    }

    if (version < 30) {
        if (preferences[Keys.USER_DISCONNECT_LOCK] == null) {
            preferences[Keys.USER_DISCONNECT_LOCK] = false
        }
        // The shutdown flag defaults off; the delay below defaults to 10 and is clamped to 1..240,
        // so 0 becomes 1 and 500 becomes 240.
        if (preferences[Keys.CHARGING_FULL_SHUTDOWN_ENABLED] == null) {
            preferences[Keys.CHARGING_FULL_SHUTDOWN_ENABLED] = false
        }
        preferences[Keys.CHARGING_FULL_SHUTDOWN_DELAY_MINUTES] =
            (preferences[Keys.CHARGING_FULL_SHUTDOWN_DELAY_MINUTES] ?: 10).coerceIn(1, 240)
        preferences[Keys.SETTINGS_SCHEMA_VERSION] = 30
    }

    if (version < 31) {
        if (preferences[Keys.BACKGROUND_STABLE_PRIORITY] == null) {
            preferences[Keys.BACKGROUND_STABLE_PRIORITY] = false
        }
        preferences[Keys.SETTINGS_SCHEMA_VERSION] = 31
    }

    if (version < 32) {
        // The expert target defaults to 6 and the wind speed to 4000, each only when missing.
        if (preferences[Keys.REMEMBERED_B8X_EXPERT_TARGET_C] == null) {
            preferences[Keys.REMEMBERED_B8X_EXPERT_TARGET_C] = 6
        }
        if (preferences[Keys.REMEMBERED_B8X_EXPERT_WIND_RPM] == null) {
            preferences[Keys.REMEMBERED_B8X_EXPERT_WIND_RPM] = 4_000
        }
        preferences[Keys.SETTINGS_SCHEMA_VERSION] = 32
    }

    if (version < 33) {
        // 按当前通道规整记住的智能 / 手动预设，并校正软件温控模式。
        val currentChannel = normalizeDeviceChannel(preferences[Keys.DEVICE_CHANNEL])
        // Presets are reshaped per base channel: b6x forces 0/0; b7x keeps smart only if it is 0
        // or 1 and clamps manual to 0..3; b8x/b9x keep smart only if it is 0 or 2 and clamp manual
        // to 0..2, so smart 1 and manual 5 become 0 and 2; RedMagic forces smart 0 and clamps
        // manual (default 4) to 0..9; any other channel clamps 0..2 and 0..3.
        val baseChannel = baseDeviceChannel(currentChannel)

        when (baseChannel) {
            "b6x" -> {
                preferences[Keys.REMEMBERED_SMART_PRESET] = 0
                preferences[Keys.REMEMBERED_MANUAL_PRESET] = 0
            }
            "b7x" -> {
                val oldSmart = preferences[Keys.REMEMBERED_SMART_PRESET] ?: 0
                preferences[Keys.REMEMBERED_SMART_PRESET] = oldSmart.takeIf {
                    it in setOf(0, 1)
                } ?: 0
                preferences[Keys.REMEMBERED_MANUAL_PRESET] = (preferences[Keys.REMEMBERED_MANUAL_PRESET] ?: 1).coerceIn(0, 3)
            }
            "b8x", "b9x" -> {
                val oldSmart = preferences[Keys.REMEMBERED_SMART_PRESET] ?: 0
                preferences[Keys.REMEMBERED_SMART_PRESET] = oldSmart.takeIf {
                    it in setOf(0, 2)
                } ?: 0
                preferences[Keys.REMEMBERED_MANUAL_PRESET] = (preferences[Keys.REMEMBERED_MANUAL_PRESET] ?: 1).coerceIn(0, 2)
            }
            "redmagic_5_pro",
            "redmagic_6_pro",
            "redmagic_6_pro_plus",
            "redmagic_8_pro" -> {
                preferences[Keys.REMEMBERED_SMART_PRESET] = 0
                val oldManual = (preferences[Keys.REMEMBERED_MANUAL_PRESET] ?: 4)
                    .coerceIn(0, 9)
                preferences[Keys.REMEMBERED_MANUAL_PRESET] = oldManual
            }
            else -> {
                preferences[Keys.REMEMBERED_SMART_PRESET] = (preferences[Keys.REMEMBERED_SMART_PRESET] ?: 0).coerceIn(0, 2)
                preferences[Keys.REMEMBERED_MANUAL_PRESET] = (preferences[Keys.REMEMBERED_MANUAL_PRESET] ?: 1).coerceIn(0, 3)
            }
        }

        // A missing mode enters as -1; the value logicalModeForChannel returns for the current
        // channel is written back even when unchanged.
        val logicalMode = (preferences[Keys.SOFTWARE_THERMAL_MODE] ?: -1)
            .let { logicalModeForChannel(currentChannel, it) }
        preferences[Keys.SOFTWARE_THERMAL_MODE] = logicalMode
        // With no mode, the saved curve is emptied and both base fields reset to -1; otherwise
        // only a base mode outside 0, 1 and 4 is reset.
        if (logicalMode == -1) {
            // 没有明确模式时清空软件曲线与基础快照。
            preferences[Keys.SOFTWARE_SAVED_CURVE] = ""
            preferences[Keys.SOFTWARE_BASE_MODE] = -1
            preferences[Keys.SOFTWARE_BASE_PRESET] = -1
        } else {
            val base = preferences[Keys.SOFTWARE_BASE_MODE] ?: -1
            if (base !in setOf(0, 1, 4)) {
                preferences[Keys.SOFTWARE_BASE_MODE] = -1
            }
        }
        preferences[Keys.SETTINGS_SCHEMA_VERSION] = 33
    }

    if (version < 34) {
        // V34：再次按优先级（超级岛 > 原生岛 > 状态通知）只保留一个通知呈现。
        val superIsland = preferences[Keys.SUPER_ISLAND_ENABLED] ?: false
        val nativeIsland = preferences[Keys.NATIVE_ISLAND_ENABLED] ?: false
        val enhanced = preferences[Keys.ENHANCED_NOTIFICATION] ?: false
        // For a store below 26 this gives the same result block 26 already wrote; stores at 26 to
        // 33 get the one-surface rule here.
        when {
            superIsland -> {
                preferences[Keys.SUPER_ISLAND_ENABLED] = true
                preferences[Keys.NATIVE_ISLAND_ENABLED] = false
                preferences[Keys.ENHANCED_NOTIFICATION] = false
            }
            nativeIsland -> {
                preferences[Keys.SUPER_ISLAND_ENABLED] = false
                preferences[Keys.NATIVE_ISLAND_ENABLED] = true
                preferences[Keys.ENHANCED_NOTIFICATION] = false
            }
            enhanced -> {
                preferences[Keys.SUPER_ISLAND_ENABLED] = false
                preferences[Keys.NATIVE_ISLAND_ENABLED] = false
                preferences[Keys.ENHANCED_NOTIFICATION] = true
            }
            else -> {
                preferences[Keys.SUPER_ISLAND_ENABLED] = false
                preferences[Keys.NATIVE_ISLAND_ENABLED] = false
                preferences[Keys.ENHANCED_NOTIFICATION] = false
            }
        }
        preferences[Keys.SETTINGS_SCHEMA_VERSION] = 34
    }

    if (version < 35) {
        // V35：缺失时把"智能预设是否显式记住"标记为 false。
        if (preferences[Keys.REMEMBERED_SMART_PRESET_EXPLICIT] == null) {
            preferences[Keys.REMEMBERED_SMART_PRESET_EXPLICIT] = false
        }
        preferences[Keys.SETTINGS_SCHEMA_VERSION] = 35
    }

    if (version < 36) {
        // V36：只推进 schema 版本。
        preferences[Keys.SETTINGS_SCHEMA_VERSION] = 36
    }

    if (version < 37) {
        // V37：关闭 Demo 模式。
        preferences[Keys.DEMO_MODE_ENABLED] = false
        preferences[Keys.SETTINGS_SCHEMA_VERSION] = 37
    }

    if (version < 38) {
        // V38 迁移工况恒温：schema version ≥ 36 的存储重置为 40/37、模式 0、档位 2。
        if (version >= 36) {
            preferences[Keys.BATTERY_HOT] = 40.0f
            preferences[Keys.BATTERY_RECOVER] = 37.0f
            preferences[Keys.BATTERY_MODE] = 0
            preferences[Keys.BATTERY_PRESET] = 2
        }
        // 工况恒温原目标温度 -> 上档，默认 33℃；既有目标 +1℃ 并夹到 20.5–50℃。
        val oldTarget = preferences[Keys.BATTERY_CONTROL_TARGET] ?: 32.0f
        // The upper bound is the old target plus 1, clamped: a missing target gives 33, 50 gives
        // 50, and 10 gives 20.5; the response value is overwritten with 60 unconditionally.
        preferences[Keys.BATTERY_CONTROL_UPPER] = (oldTarget + 1.0f).coerceIn(20.5f, 50.0f)
        preferences[Keys.BATTERY_CONTROL_RESPONSE] = 60
        preferences[Keys.SETTINGS_SCHEMA_VERSION] = 38
    }

    if (version < 39) {
        val devices = decodeSavedDevices(preferences[Keys.SAVED_DEVICES]).toMutableList()
        val lastAddress = preferences[Keys.LAST_DEVICE_ADDRESS]
        // The active id is resolved in this order: the stored active id if it is listed, the
        // device whose address matches the last address ignoring case, the default id if it is
        // listed, then the first device; it is null only when the list is empty.
        val activeId = preferences[Keys.ACTIVE_DEVICE_ID]
            ?.takeIf { selected -> devices.any { it.id == selected } }
            ?: devices.firstOrNull { it.bleAddress.equals(lastAddress, ignoreCase = true) }?.id
            ?: preferences[Keys.DEFAULT_DEVICE_ID]?.takeIf { selected -> devices.any { it.id == selected } }
            ?: devices.firstOrNull()?.id
        // The legacy global mode is normalized once, before any device is examined.
        val oldLogicalMode = (preferences[Keys.SOFTWARE_THERMAL_MODE] ?: -1)
            .let(::normalizeLogicalMode)
        if (devices.isNotEmpty()) {
            // Each device's mode is sanitized for its own channel, and only the active device
            // whose result is -1 inherits the legacy global mode, sanitized for that device's
            // channel.
            val migrated = devices.map { device ->
                val sanitized = logicalModeForChannel(device.channel, device.logicalMode)
                val legacy = if (device.id == activeId && sanitized == -1) {
                    logicalModeForChannel(device.channel, oldLogicalMode)
                } else sanitized
                device.copy(logicalMode = legacy)
            }
            preferences[Keys.SAVED_DEVICES] = encodeSavedDevices(migrated)
            activeId?.let { preferences[Keys.ACTIVE_DEVICE_ID] = it }
            // The global mode mirrors the active device's migrated mode, or -1 if no device
            // matches.
            preferences[Keys.SOFTWARE_THERMAL_MODE] = migrated.firstOrNull { it.id == activeId }?.logicalMode ?: -1
        } else {
            // With no saved devices, the legacy mode is sanitized against the stored global
            // channel, which may be missing.
            preferences[Keys.SOFTWARE_THERMAL_MODE] = logicalModeForChannel(
                preferences[Keys.DEVICE_CHANNEL],
                oldLogicalMode,
            )
        }
        preferences[Keys.SETTINGS_SCHEMA_VERSION] = 39
    }

    if (version < 40) {
        // V40：设备级设置作用域化。当前设备还没有作用域设置时，继承现有的全局设置。
        val activeId = activeDeviceIdFromPrefs(preferences)
        // A null or blank active id skips scoping entirely; an existing scope for the device is
        // left as it is, and the map is re-encoded and the device's scope copied back into the
        // global keys, so getValue always finds the entry.
        if (!activeId.isNullOrBlank()) {
            val scopes = decodeDeviceScopedSettingsMap(preferences[Keys.DEVICE_SCOPED_SETTINGS])
            if (activeId !in scopes) {
                scopes[activeId] = legacyDeviceScope(preferences)
            }
            preferences[Keys.DEVICE_SCOPED_SETTINGS] = encodeDeviceScopedSettingsMap(scopes)
            writeScopeToLegacyMirror(preferences, scopes.getValue(activeId))
        }
        preferences[Keys.SETTINGS_SCHEMA_VERSION] = 40
    }

    // 写入本次运行的版本码
    preferences[Keys.LAST_APP_VERSION_CODE] = currentVersionCode
}

/**
 * A missing list is written as the default buttons.
 */
private fun normalizeActionsKey(preferences: MutablePreferences, key: Preferences.Key<String>) {
    // The key is always rewritten, so a list that is already valid is still passed through
    // normalizeSurfaceActions.
    preferences[key] = normalizeSurfaceActions(preferences[key].orEmpty())
}

/**
 * Only a stored profile is rewritten; the speed of a mode-21 profile is mirrored as in old backups.
 */
private fun migrateCollisionSpeed(preferences: MutablePreferences, key: Preferences.Key<String>) {
    // A present profile is decoded, passed through migrateLegacyCollisionProfile and re-encoded in
    // place.
    val raw = preferences[key] ?: return
    preferences[key] = migrateLegacyCollisionProfile(decodeThermalLightProfile(raw)).encode()
}

/**
 * Appends "battery" and "target" when missing, so "smart,manual,custom" becomes
 * "smart,manual,custom,battery,target".
 */
private fun upgradeCycle(raw: String?): String {
    // Normalizing first makes the membership checks see cleaned tokens, and the second pass
    // applies the same rules to the extended list.
    val parts = normalizeSurfaceCycleModes(raw.orEmpty()).split(',').toMutableList()
    if ("battery" !in parts) parts += "battery"
    if ("target" !in parts) parts += "target"
    return normalizeSurfaceCycleModes(parts.joinToString(","))
}
