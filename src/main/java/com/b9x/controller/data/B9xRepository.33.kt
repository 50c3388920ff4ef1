package com.b9x.controller.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.datastore.preferences.core.emptyPreferences
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xLedMode
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.b9x.model.FlydigiCoolerModel
import com.b9x.controller.b9x.model.FlydigiDeviceVariants
import com.b9x.controller.b9x.protocol.B9xCommand
import com.b9x.controller.b9x.protocol.B9xProtocol
import com.b9x.controller.blacksharklegacy.Br52Protocol
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.br62.Br62BleManager
import com.b9x.controller.br62.Br62Protocol
import com.b9x.controller.br62.Br62SelectionPolicy
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.redmagic.RedMagicBleManager
import com.b9x.controller.redmagic.RedMagicFirmwareLight
import com.b9x.controller.redmagic.RedMagicLegacyLight
import com.b9x.controller.redmagic.RedMagicLightingStore
import com.b9x.controller.redmagic.RedMagicProtocol
import com.b9x.controller.service.B9xConnectionService
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class B9xRepository(
    private val context: Context,
) {
    private var brandLightApplying = false
    private var lastIndependentLightSignature: String? = null
    private var lastRedMagicAppliedLightConfig: RedMagicLightingStore.Config? = null
    private var ledConfigDispatchRunnable: Runnable? = null
    private var pendingLedConfigCommand: B9xCommand.SetLedConfig? = null
    private var redMagicDesktopObservedLightMode: Int? = null
    private var redMagicExtendedPresentationMode: Int? = null
    /**
     * Main-looper handler, so the debounce and the delayed reads all run on the main thread.
     */
    internal val handler = Handler(Looper.getMainLooper())

    /**
     * An IOException while reading falls back to empty preferences, so every field takes its
     * default. Other errors are rethrown. Eager sharing means .value holds the defaults until the
     * first load.
     */
    private val settings: StateFlow<B9xUserSettings> = context.dataStore.data
        .catch { error ->
            if (error is IOException) emit(emptyPreferences()) else throw error
        }
        .map { preferences ->
            B9xUserSettings(
                frontendName = preferences[Keys.FRONTEND_NAME] ?: B9xUserSettings().frontendName,
                lightEnabled = preferences[Keys.LIGHT_ENABLED] ?: true,
                autoReconnect = preferences[Keys.AUTO_RECONNECT] ?: true,
                demoModeEnabled = preferences[Keys.DEMO_MODE_ENABLED]
                    ?: B9xUserSettings().demoModeEnabled,
                deviceChannel = D9xDeviceChannel.fromRaw(preferences[Keys.DEVICE_CHANNEL]),
                themeMode = D9xThemeMode.fromRaw(preferences[Keys.THEME_MODE]),
                dynamicColorEnabled = preferences[Keys.DYNAMIC_COLOR_ENABLED]
                    ?: B9xUserSettings().dynamicColorEnabled,
                themePaletteId = D9xThemePalette.normalizeId(
                    preferences[Keys.THEME_PALETTE_ID] ?: B9xUserSettings().themePaletteId,
                ),
                themeCornerStyleId = D9xThemeCornerStyle.normalizeId(
                    preferences[Keys.THEME_CORNER_STYLE_ID] ?: B9xUserSettings().themeCornerStyleId,
                ),
                themeCustomSeedColor = preferences[Keys.THEME_CUSTOM_SEED_COLOR]
                    ?: B9xUserSettings().themeCustomSeedColor,
                themeCustomPaletteTopColor = preferences[Keys.THEME_CUSTOM_PALETTE_TOP_COLOR]
                    ?: B9xUserSettings().themeCustomPaletteTopColor,
                themeCustomPaletteBottomColor = preferences[Keys.THEME_CUSTOM_PALETTE_BOTTOM_COLOR]
                    ?: B9xUserSettings().themeCustomPaletteBottomColor,
                themeCustomCornerStyleRadius = preferences[Keys.THEME_CUSTOM_CORNER_STYLE_RADIUS]
                    ?: B9xUserSettings().themeCustomCornerStyleRadius,
                br62FallbackEnabled = preferences[Keys.BR62_FALLBACK_ENABLED]
                    ?: B9xUserSettings().br62FallbackEnabled,
                redMagicExtendedLightReviewUnlocked = preferences[Keys.RED_MAGIC_EXTENDED_LIGHT_REVIEW_UNLOCKED] ?: false,
            )
        }
        .stateIn(scope, SharingStarted.Eagerly, B9xUserSettings())

    internal val _connectionState = MutableStateFlow(BleConnectionState.IDLE)
    internal val _deviceState = MutableStateFlow(B9xDeviceState())
    private val br62Client = Br62BleManager(context)
    internal val redMagicClient = RedMagicBleManager(context)
    private var lastBrandLightSignature: String? = null

    fun setLedConfig(
        mode: Int,
        speed: Int,
        colors: List<Int>,
        brightnessPercent: Int,
        colorful: Boolean,
    ) {
        // The BR52 path runs before the READY and demo-mode checks, so it sends frames whatever
        // the connection state or demo setting.
        if (isBr52Device()) {
            // 速度刻度统一为 0 慢~100 快。
            val effect = when {
                // For example, mode 503 becomes effect 3. Any mode outside 501..510 other than
                // ALWAYS_ON is dropped silently, with no error message.
                mode in 501..510 -> mode - 500
                mode == B9xLedMode.ALWAYS_ON.raw -> 9
                else -> return
            }
            // A colourful effect always declares 9 colours. Otherwise the count is 1 or 2, and an
            // empty list is replaced by the single colour 0xFFFFFF.
            val colorCount = if (colorful) 9 else colors.size.coerceIn(1, 2)
            // Inverts the 0 slow to 100 fast scale into a raw period. Speed 0 gives 100*27+300 =
            // 3000, speed 50 gives 1650, and speed 100 gives 300.
            val percentToRaw = (100 - speed.coerceIn(0, 100)) * 27 + 300
            // The mode frame (0) is sent before the standard-effect frame, in that order.
            sendLegacyLightingFrames(listOf(Br52Protocol.setLedMode(0), Br52Protocol.setLedStandard(effect, percentToRaw, brightnessPercent.coerceIn(20, 100), colorCount, colors.ifEmpty { listOf(0xFFFFFF) })))
            return
        }
        if (_connectionState.value != BleConnectionState.READY) return
        // Demo mode suppresses writes only for the RedMagic and BR62 backends. Other backends
        // still reach the real write paths below.
        if (settings.value.demoModeEnabled && (activeBackendIsRedMagic() || activeBackendIsBr62())) {
            // 演示模式只更新本地状态，不向设备写入。
            if (deviceProfile().supportsLedControl) {
                // Modes 301..308 and 400 are the extended effects. They need both the user's
                // consent and a firmware that allows them, even in demo mode.
                if (activeBackendIsRedMagic() && (mode in 301..308 || mode == 400)) {
                    if (!redMagicExtendedLightConsentGranted()) {
                        _deviceState.value = _deviceState.value.copy(errorMessage = "请在灯光页确认扩展灯效风险后使用")
                        return
                    }
                    if (!RedMagicFirmwareLight.selectable(selectedRedMagicChannel(), _deviceState.value.firmwareVersion)) {
                        _deviceState.value = _deviceState.value.copy(
                            errorMessage = "演示机当前固件未开放 8.5.x 扩展灯效",
                        )
                        return
                    }
                }
                val demoColors = colors.ifEmpty { listOf(0xA8FF) }
                _deviceState.value = _deviceState.value.copy(
                    ledStatusRaw = 255,
                    ledSupported = true,
                    isLedConfigured = null,
                    ledMode = mode,
                    ledPeriod = speed.coerceIn(0, 100),
                    ledBrightness = brightnessPercent.coerceIn(0, 100),
                    ledColors = demoColors,
                    ledColorful = colorful,
                    ledUpdatedAtMillis = System.currentTimeMillis(),
                    errorMessage = null,
                )
                // While a brand-level apply is running, the store is not overwritten. It keeps the
                // user's own configuration.
                if (activeBackendIsRedMagic() && !brandLightApplying) {
                    redMagicLightingStore().save(
                        RedMagicLightingStore.Config(mode, speed, brightnessPercent, demoColors),
                    )
                }
                publishRedMagicDesktopState()
                B9xConnectionService.requestInProcessRefresh(true)
            }
            return
        }
        if (activeBackendIsRedMagic()) {
            // Checked first, so nothing is built or written for RedMagic unless this gate passes.
            if (!redMagicLightingWriteSafe()) {
                _deviceState.value = _deviceState.value.copy(
                    errorMessage = "散热器未确认真实运行，已阻止红魔灯效写入",
                )
                return
            }
            val legacyChannel = selectedRedMagicChannel()
            if (mode in 301..308 || mode == 400) {
                val firmware = _deviceState.value.firmwareVersion
                if (!redMagicExtendedLightConsentGranted()) {
                    _deviceState.value = _deviceState.value.copy(errorMessage = "请在灯光页确认扩展灯效风险后使用")
                    return
                }
                if (!RedMagicFirmwareLight.selectable(legacyChannel, firmware)) {
                    _deviceState.value = _deviceState.value.copy(
                        errorMessage = "8.5.x 新灯效仅允许红魔 8 Pro 且实时固件为 8.5.1 / 8.5.2 / 8.5.3",
                    )
                    return
                }
                // Any exception from the packet builders becomes an error message instead of
                // propagating. Mode 400 sends a pixel frame with at most 16 colours. Modes
                // 301..308 map to configuration 1..8.
                val packets = runCatching {
                    if (mode == 400) {
                        RedMagicFirmwareLight.pixelFrame(
                            colors.take(16),
                            brightnessPercent,
                        )
                    } else {
                        RedMagicFirmwareLight.configuration(
                            mode - 300,
                            colors.take(RedMagicFirmwareLight.paletteCapacity(firmware)),
                            speed,
                            brightnessPercent,
                        )
                    }
                }.getOrElse { error ->
                    _deviceState.value = _deviceState.value.copy(
                        errorMessage = "红魔扩展灯效参数无效：${error.message ?: error.javaClass.simpleName}",
                    )
                    return
                }
                // The "1013" characteristic is checked only after the packets are built, so
                // invalid parameters are reported before a missing characteristic is.
                if (!redMagicClient.has("1013")) {
                    _deviceState.value = _deviceState.value.copy(
                        errorMessage = "当前设备没有 UUID1013 灯光特征",
                    )
                    return
                }
                if (!redMagicLightingPacketsAllowed(packets)) {
                    _deviceState.value = _deviceState.value.copy(
                        errorMessage = "当前灯效暂不支持关机保灯",
                    )
                    return
                }
                val ok = redMagicClient.enqueueLightingBatch(packets)
                // Saving the config sets the policy to "normal" and resets lastBrandLightSignature
                // to "". The next brand apply is then compared against an empty signature.
                if (ok && !brandLightApplying) {
                    redMagicLightingStore().save(
                        RedMagicLightingStore.Config(mode, speed, brightnessPercent, colors),
                    )
                    redMagicLightingStore().setPolicy("normal")
                    lastBrandLightSignature = ""
                }
                if (ok) {
                    redMagicDesktopObservedLightMode = mode
                    redMagicExtendedPresentationMode = mode
                    lastRedMagicAppliedLightConfig = RedMagicLightingStore.Config(
                        mode = mode,
                        speed = speed.coerceIn(0, 100),
                        brightnessPercent = brightnessPercent.coerceIn(0, 100),
                        colors = colors.take(RedMagicFirmwareLight.paletteCapacity(firmware)).ifEmpty { listOf(0xA8FF) },
                        announcedToDesktop = true,
                    )
                }
                // On failure the previous mode, period, brightness and colours are kept.
                // isLedConfigured becomes null and ledColorful is always cleared.
                _deviceState.value = _deviceState.value.copy(
                    isLedConfigured = if (ok) true else null,
                    ledMode = if (ok) mode else _deviceState.value.ledMode,
                    ledPeriod = if (ok) speed.coerceIn(0, 100) else _deviceState.value.ledPeriod,
                    ledBrightness = if (ok) brightnessPercent.coerceIn(0, 100) else _deviceState.value.ledBrightness,
                    ledColors = if (ok) colors.take(RedMagicFirmwareLight.paletteCapacity(firmware)) else _deviceState.value.ledColors,
                    ledColorful = false,
                    errorMessage = if (ok) null else "红魔扩展灯效发送失败",
                )
                if (ok) {
                    // Staggered reads of "1013" refresh the state after the write. Each read is
                    // skipped if the client is no longer ready when it fires.
                    listOf(220L, 520L, 980L).forEach { delayMillis ->
                        handler.postDelayed({
                            if (redMagicClient.isReady) redMagicClient.read("1013")
                        }, delayMillis)
                    }
                }
                publishRedMagicDesktopState()
                return
            }
            // Takes the first colour, or the default, and masks it to the low 24 bits, dropping
            // any alpha byte.
            val color24 = (colors.firstOrNull() ?: 0xA8FF) and 0xFFFFFF
            val modeBeforeWrite = B9xLedMode.fromRaw(mode)
            val stabilizedColor = when {
                // Legacy channels send the colour unchanged. Others pass it through limitColor and
                // mask it to 24 bits again.
                RedMagicLegacyLight.isLegacy(selectedRedMagicChannel()) -> color24
                else -> RedMagicFirmwareLight.limitColor(color24) and 0xFFFFFF
            }
            val packet = if (RedMagicLegacyLight.isLegacy(selectedRedMagicChannel())) {
                RedMagicLegacyLight.packet(modeBeforeWrite, color24)
                    ?: run {
                        _deviceState.value = _deviceState.value.copy(errorMessage = "该机型仅支持呼吸、炫彩、常亮灯效")
                        return
                    }
            } else when (modeBeforeWrite) {
                B9xLedMode.ALWAYS_ON -> RedMagicProtocol.lightStatic(stabilizedColor)
                B9xLedMode.BREATH -> RedMagicProtocol.lightBreathMono(stabilizedColor)
                B9xLedMode.GRADIENT -> RedMagicProtocol.lightBreathFull()
                B9xLedMode.FLOW -> RedMagicProtocol.lightColorful()
                else -> {
                    _deviceState.value = _deviceState.value.copy(errorMessage = "该红魔机型仅开放已确认的常亮/呼吸/全彩呼吸/炫彩灯效")
                    return
                }
            }
            if (!redMagicLightingPacketsAllowed(listOf(packet))) {
                _deviceState.value = _deviceState.value.copy(errorMessage = "当前灯效暂不支持关机保灯")
                return
            }
            val ok = redMagicClient.enqueueWrite("1013", packet)
            if (ok && !brandLightApplying) {
                redMagicLightingStore().save(RedMagicLightingStore.Config(mode, speed, brightnessPercent, colors))
                redMagicLightingStore().setPolicy("normal")
                lastBrandLightSignature = ""
            }
            if (ok) {
                // The observed mode is the first packet byte read as unsigned, so 0xF0 becomes 240
                // rather than -16.
                redMagicDesktopObservedLightMode = packet[0].toInt().and(0xFF)
                redMagicExtendedPresentationMode = null
                lastRedMagicAppliedLightConfig = RedMagicLightingStore.Config(
                    mode = mode,
                    speed = speed.coerceIn(0, 100),
                    brightnessPercent = brightnessPercent.coerceIn(0, 100),
                    colors = colors.ifEmpty { listOf(color24) },
                    announcedToDesktop = true,
                )
            }
            _deviceState.value = _deviceState.value.copy(
                isLedConfigured = if (ok) true else null,
                ledMode = if (ok) mode else _deviceState.value.ledMode,
                // 仅旧款通道记录实际写入的模式字节。
                redMagicLightWireMode = if (ok && RedMagicLegacyLight.isLegacy(selectedRedMagicChannel())) {
                    packet[0].toInt().and(0xFF)
                } else _deviceState.value.redMagicLightWireMode,
                ledPeriod = if (ok) speed.coerceIn(0, 100) else _deviceState.value.ledPeriod,
                ledBrightness = if (ok) brightnessPercent.coerceIn(0, 100) else _deviceState.value.ledBrightness,
                ledColors = if (ok) colors.ifEmpty { listOf(color24) } else _deviceState.value.ledColors,
                ledColorful = false,
                errorMessage = if (ok) null else "红魔灯效发送失败",
            )
            if (ok) listOf(180L, 420L, 820L).forEach { delay ->
                handler.postDelayed({ if (redMagicClient.isReady) redMagicClient.read("1013") }, delay)
            }
            publishRedMagicDesktopState()
            return
        }
        if (activeBackendIsBr62()) {
            // Missing colours cascade. With one colour, c1 and c2 both equal c0. With two, c2
            // equals c1.
            val c0 = (colors.getOrNull(0) ?: 0xA8FF) and 0xFFFFFF
            val c1 = (colors.getOrNull(1) ?: c0) and 0xFFFFFF
            val c2 = (colors.getOrNull(2) ?: c1) and 0xFFFFFF
            if (mode == 200) {
                // Speed and brightness carry the low and high thresholds here, shifted by 128 into
                // the signed-byte range. Speed 100 gives -28, and 200 gives 72.
                val low = (speed - 128).coerceIn(-128, 127)
                val high = (brightnessPercent - 128).coerceIn(-128, 127)
                // Equal thresholds are rejected too. The high threshold must be strictly greater.
                if (high <= low) {
                    _deviceState.value = _deviceState.value.copy(
                        errorMessage = "BR62 温度灯效高温阈值必须大于低温阈值",
                    )
                    return
                }
                // The same colour mode is used for both temperature bands.
                val colorMode = if (colorful) 3 else 2
                val ok = br62Client.enqueueVerifiedWrites(
                    Br62Protocol.setLightingMode(1),
                    Br62Protocol.setTemperatureLighting(low, high, colorMode, colorMode, c0, c1, c2),
                    Br62Protocol.queryLightingMode(),
                )
                _deviceState.value = _deviceState.value.copy(
                    isLedConfigured = ok,
                    errorMessage = if (ok) null else "BR62 温度灯效发送失败",
                )
                return
            }
            val standardMode = when {
                // Modes 100..112 map to standard modes 0..12. ALWAYS_ON maps to 0.
                mode in 100..112 -> mode - 100
                B9xLedMode.fromRaw(mode) == B9xLedMode.ALWAYS_ON -> 0
                else -> {
                    _deviceState.value = _deviceState.value.copy(
                        errorMessage = "BR62 当前仅开放已验证的标准/温度灯效",
                    )
                    return
                }
            }
            // A brightness of 0 is raised to 1 before conversion.
            val brightness = Br62Protocol.brightnessPercentToRaw(brightnessPercent.coerceIn(1, 100))
            Br62Protocol.standardSpeedOptions(standardMode)
            val speedRawOrder = Br62SelectionPolicy.speedPeriod(standardMode, speed)
            val colorModePayload = when {
                // With no colours, the payload depends only on colorful. One colour gives 0x01,
                // and two or more give 0x02.
                colors.isEmpty() -> if (colorful) 0x10 else 0x00
                colors.size == 1 -> 0x01
                else -> 0x02
            }
            // The query is queued last, after the two writes.
            val ok = br62Client.enqueueVerifiedWrites(
                Br62Protocol.setLightingMode(0),
                Br62Protocol.setStandardLighting(standardMode, speedRawOrder, brightness, colorModePayload, c0, c1),
                Br62Protocol.queryLightingMode(),
            )
            _deviceState.value = _deviceState.value.copy(
                isLedConfigured = ok,
                errorMessage = if (ok) null else "BR62 标准灯效发送失败",
            )
            return
        }
        // Clearing this signature makes any later independent-light comparison treat the state as
        // changed.
        lastIndependentLightSignature = null
        val ledMode = B9xLedMode.fromRaw(mode)
        // 按机型档案和已识别变体支持的灯效列表校验请求的模式。
        val currentProfile = deviceProfile()
        val currentVariant = FlydigiDeviceVariants.resolve(
            channel = settings.value.deviceChannel,
            appearanceId = _deviceState.value.appearanceId,
            deviceName = _deviceState.value.deviceName,
        )
        // A mode is accepted only if the profile allows LED control, the mode is known, and the
        // resolved variant lists it for the current run mode.
        if (!currentProfile.supportsLedControl ||
            ledMode == B9xLedMode.UNKNOWN ||
            !FlydigiDeviceVariants.supportedLedModes(
                currentProfile,
                currentVariant,
                _deviceState.value.runMode,
            ).contains(ledMode)
        ) {
            // B6X smart rotation outside SMART mode gets its own message. Every other rejection
            // names the model.
            _deviceState.value = _deviceState.value.copy(
                errorMessage = if (
                    currentProfile.model == FlydigiCoolerModel.B6X &&
                    ledMode == B9xLedMode.SMART_ROTATION &&
                    _deviceState.value.runMode != B9xRunMode.SMART
                ) {
                    "B6X 变频旋转仅在智能模式下开放"
                } else {
                    "${currentProfile.model.displayName} 不支持该灯效"
                },
            )
            return
        }
        val sanitizedBrightness = brightnessPercent.coerceIn(0, 100)
        val sanitizedColors = ledMode.normalizeColors(colors)
        // 主题模式不带速度；不可调速的模式沿用设备已知 period，没有时取该模式的默认值。
        val sanitizedPeriod = when {
            // THEME always sends period 0, whatever the requested speed.
            ledMode == B9xLedMode.THEME -> 0
            ledMode.speedEditable -> B9xProtocol.normalizeLedRawPeriod(ledMode, speed)
            else -> (_deviceState.value.ledPeriod ?: B9xProtocol.defaultLedPeriod(ledMode))
                .coerceIn(0, 0xFF)
        }
        // The colorful flag is sent only for RHYTHM and is false for every other mode.
        val command = B9xCommand.SetLedConfig(
            ledMode.raw.coerceIn(0, 0xFF),
            sanitizedPeriod,
            sanitizedColors,
            sanitizedBrightness,
            ledMode == B9xLedMode.RHYTHM && colorful,
        )

        // 先更新状态，再延迟下发命令。
        _deviceState.value = _deviceState.value.copy(
            ledMode = command.mode,
            ledPeriod = command.speed,
            ledBrightness = sanitizedBrightness,
            ledColors = command.colors,
            ledColorful = command.colorful,
        )

        // 只保留最后一次灯光命令，每次请求都重新安排 60ms 防抖。
        pendingLedConfigCommand = command
        // Cancels the previous timer, so a burst of calls within 60ms sends only the last command.
        ledConfigDispatchRunnable?.let { handler.removeCallbacks(it) }
        val runnable = Runnable {
            // Reads pendingLedConfigCommand when the timer fires, not when it is scheduled, so the
            // latest command wins.
            val pending = pendingLedConfigCommand
            ledConfigDispatchRunnable = null
            // If the link is not READY when the timer fires, the pending command is kept rather
            // than cleared. It is sent only if a later request reschedules the dispatch.
            if (pending != null && _connectionState.value == BleConnectionState.READY) {
                pendingLedConfigCommand = null
                bleManager.execute(pending)
            }
        }
        handler.postDelayed(runnable, 60L)
        // Kept so the next call can cancel this runnable.
        ledConfigDispatchRunnable = runnable
    }

}
