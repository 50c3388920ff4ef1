/*
 * Builds a fixed FlydigiDeviceProfile for each cooler model and maps channel strings and
 * advertised device names onto those profiles. Each profile pairs a capability set and LED modes
 * with optional cooling limits, manual presets and smart presets. The four RedMagic profiles come
 * from one builder and one ten-gear preset table, and differ only in the flags passed in. Channel
 * checks, base channels and titles are delegated to CoolerDeviceCatalog. fromChannel resolves a
 * channel through FlydigiCoolerModel.fromChannel, and channelForAdvertisedName turns a device name
 * into a channel string that the channel methods can take.
 */
package com.b9x.controller.b9x.model

import com.b9x.controller.redmagic.RedMagicProtocol

/**
 * Every profile is a val set once when the object initializes, so fromChannel hands out the same
 * shared instance on each call.
 */
object FlydigiDeviceProfiles {
    /**
     * Uses no cooling limits. It offers seven discrete target temperatures instead, from 18
     * down to 6 in steps of 2.
     */
    val B6X = FlydigiDeviceProfile(
        model = FlydigiCoolerModel.B6X,
        title = "B6X",
        slogan = "Flyoc™变频制冷技术",
        capabilities = FlydigiDeviceCapabilities(
            false,
            false,
            false,
            false,
            false,
            true,
            true,
            false,
            true,
            ledModes = linkedSetOf(B9xLedMode.SMART_ROTATION, B9xLedMode.FLOW, B9xLedMode.BREATH, B9xLedMode.ALWAYS_ON)
        ),
        cooling = null,
        discreteTargetTemperaturesC = listOf(18, 16, 14, 12, 10, 8, 6)
    )

    /**
     * Only three capability flags are passed by position; the rest take the constructor's
     * defaults. Each manual preset gives a label and then two numbers that stay within
     * coldLevelMax 199 and the 4500..5500 wind range, e.g. 强劲 is 155 and 5000. Only 极强 passes two
     * extra values. The smart presets have ids 0 and 1.
     */
    val B7X = FlydigiDeviceProfile(
        model = FlydigiCoolerModel.B7X,
        title = "B7X",
        slogan = "Flyoc™变频制冷技术",
        capabilities = FlydigiDeviceCapabilities(
            false,
            false,
            false,
            ledModes = linkedSetOf(
                B9xLedMode.FLOW,
                B9xLedMode.BREATH,
                B9xLedMode.GRADIENT,
                B9xLedMode.CUTOVER,
                B9xLedMode.ALWAYS_ON
            )
        ),
        cooling = FlydigiCoolingLimits(
            targetTemperatureMinC = 0,
            targetTemperatureMaxC = 16,
            windLevelMin = 4500,
            windLevelMax = 5500,
            coldLevelMax = 199,
            manualPresets = listOf(
                FlydigiCoolingPreset("节能", 104, 4500),
                FlydigiCoolingPreset("标准", 149, 4500),
                FlydigiCoolingPreset("强劲", 155, 5000),
                FlydigiCoolingPreset("极强", 199, 5500, 5500, 199)
            )
        ),
        smartPresets = listOf(
            FlydigiSmartPreset(0, "静音", 10, 4500, 104, 4500, 155),
            FlydigiSmartPreset(1, "标准", 6, 5500, 104, 5500, 155)
        )
    )

    /**
     * Like B7X, only three flags are positional. The presets' first numbers (92, 155, 175) stay
     * within coldLevelMax 175. The smart-preset ids are 0 and 2, not contiguous, and B9X uses the
     * same pair.
     */
    val B8X = FlydigiDeviceProfile(
        model = FlydigiCoolerModel.B8X,
        title = "B8X",
        slogan = "智控骤冷，革新吸风",
        capabilities = FlydigiDeviceCapabilities(
            true,
            true,
            false,
            ledModes = linkedSetOf(
                B9xLedMode.FLOW,
                B9xLedMode.BREATH,
                B9xLedMode.GRADIENT,
                B9xLedMode.CUTOVER,
                B9xLedMode.MULTI_ROTATION,
                B9xLedMode.THROB,
                B9xLedMode.ALWAYS_ON
            )
        ),
        cooling = FlydigiCoolingLimits(
            targetTemperatureMinC = 0,
            targetTemperatureMaxC = 16,
            windLevelMin = 4000,
            windLevelMax = 4500,
            coldLevelMax = 175,
            manualPresets = listOf(
                FlydigiCoolingPreset("节能", 92, 4000),
                FlydigiCoolingPreset("强劲", 155, 4500),
                FlydigiCoolingPreset("极强", 175, 4500, 5700, 175)
            )
        ),
        smartPresets = listOf(
            FlydigiSmartPreset(0, "静音", 6, 4000, 92, 4000, 145),
            FlydigiSmartPreset(2, "极寒", 2, 4000, 92, 4500, 155)
        )
    )

    /**
     * The named smart-preset arguments leave the other parameters at their defaults. Only this
     * profile and the RedMagic ones set actualColdRunLevelMax and actualWindRunLevelMax.
     */
    val B9X = FlydigiDeviceProfile(
        model = FlydigiCoolerModel.B9X,
        title = "B9X",
        slogan = "吸风强散热，智能稳控温",
        capabilities = FlydigiDeviceCapabilities(
            true,
            true,
            true,
            false,
            false,
            ledModes = linkedSetOf(
                B9xLedMode.FLOW,
                B9xLedMode.BREATH,
                B9xLedMode.GRADIENT,
                B9xLedMode.CUTOVER,
                B9xLedMode.ALWAYS_ON,
                B9xLedMode.MULTI_ROTATION,
                B9xLedMode.THROB,
                B9xLedMode.RHYTHM,
                B9xLedMode.CYBERPUNK,
                B9xLedMode.COLLISION
            )
        ),
        cooling = FlydigiCoolingLimits(
            targetTemperatureMinC = 0,
            targetTemperatureMaxC = 16,
            windLevelMin = 4000,
            windLevelMax = 4500,
            coldLevelMax = 175,
            manualPresets = listOf(
                FlydigiCoolingPreset("节能", 92, 4000),
                FlydigiCoolingPreset("强劲", 155, 4500),
                FlydigiCoolingPreset("极强", 175, 4500, 5700)
            )
        ),
        smartPresets = listOf(
            FlydigiSmartPreset(
                id = 0,
                label = "静音",
                targetTemperatureC = 6,
                windLevel = 4000,
                coldLevel = 145
            ),
            FlydigiSmartPreset(
                id = 2,
                label = "极寒",
                targetTemperatureC = 0,
                windLevel = 5500,
                coldLevel = 175
            )
        ),
        actualColdRunLevelMax = 184,
        actualWindRunLevelMax = 255
    )

    /**
     * Gears are zero-based here. Presets "1档" to "5档" carry 0 to 4 for both values, and
     * windLevelMax and coldLevelMax equal 4, the top gear.
     */
    val BR62 = FlydigiDeviceProfile(
        model = FlydigiCoolerModel.BLACKSHARK_6_PRO,
        title = "黑鲨 MagCooler 6 Pro",
        slogan = "BR62 · 黑鲨磁吸制冷散热器",
        capabilities = FlydigiDeviceCapabilities(
            true,
            true,
            false,
            false,
            false,
            true,
            true,
            false,
            true,
            softwareBatteryControl = true,
            softwareCoolerTarget = true,
            ledModes = linkedSetOf(B9xLedMode.ALWAYS_ON)
        ),
        cooling = FlydigiCoolingLimits(
            targetTemperatureMinC = 0,
            targetTemperatureMaxC = 0,
            windLevelMin = 0,
            windLevelMax = 4,
            coldLevelMax = 4,
            manualPresets = listOf(
                FlydigiCoolingPreset("1档", 0, 0),
                FlydigiCoolingPreset("2档", 1, 1),
                FlydigiCoolingPreset("3档", 2, 2),
                FlydigiCoolingPreset("4档", 3, 3),
                FlydigiCoolingPreset("5档", 4, 4)
            )
        ),
        smartPresets = listOf(
            FlydigiSmartPreset(0, "智享", 0, 0, 0),
            FlydigiSmartPreset(1, "静音", 0, 0, 0)
        )
    )

    /**
     * Gears are one-based here, unlike BR62. The range 1..5 builds ("3档", 3, 3) for gear 3, and
     * the wind-level bounds 1 and 5 match the first and last gear.
     */
    val BR52 = FlydigiDeviceProfile(
        model = FlydigiCoolerModel.BLACKSHARK_5_PRO,
        title = "黑鲨 5 Pro",
        slogan = "磁吸制冷 · 智享控温",
        capabilities = FlydigiDeviceCapabilities(
            true,
            true,
            false,
            false,
            false,
            true,
            true,
            false,
            true,
            softwareBatteryControl = true,
            softwareCoolerTarget = true,
            ledModes = linkedSetOf(B9xLedMode.ALWAYS_ON)
        ),
        cooling = FlydigiCoolingLimits(
            targetTemperatureMinC = 0,
            targetTemperatureMaxC = 0,
            windLevelMin = 1,
            windLevelMax = 5,
            coldLevelMax = 5,
            manualPresets = (1..5).map { FlydigiCoolingPreset("${it}档", it, it) }
        ),
        smartPresets = listOf(
            FlydigiSmartPreset(0, "智享", 0, 0, 0),
            FlydigiSmartPreset(1, "静音", 0, 0, 0)
        )
    )

    /**
     * Builds every RedMagic profile from one template. overclock feeds the second positional flag
     * and protection the seventh. softwareModes, which defaults to false, feeds both the tenth and
     * the twelfth. Both target-temperature bounds are 0, there is a single smart preset, and the
     * actual run maxima repeat the cooling maxima of 80 and 6500.
     */
    private fun redMagicProfile(
        model: FlydigiCoolerModel,
        title: String,
        slogan: String,
        overclock: Boolean,
        protection: Boolean,
        softwareModes: Boolean = false
    ): FlydigiDeviceProfile {
        // Thirteen flags are passed by position, more than any other profile in this object, so
        // their order must match the constructor exactly. Inserting a parameter there would
        // silently shift these booleans.
        return FlydigiDeviceProfile(
            model = model,
            title = title,
            slogan = slogan,
            capabilities = FlydigiDeviceCapabilities(
                false,
                overclock,
                false,
                false,
                false,
                true,
                protection,
                false,
                true,
                softwareModes,
                true,
                softwareModes,
                true,
                ledModes = linkedSetOf(B9xLedMode.ALWAYS_ON, B9xLedMode.BREATH, B9xLedMode.FLOW, B9xLedMode.GRADIENT)
            ),
            cooling = FlydigiCoolingLimits(
                targetTemperatureMinC = 0,
                targetTemperatureMaxC = 0,
                windLevelMin = 3200,
                windLevelMax = 6500,
                coldLevelMax = 80,
                manualPresets = redMagicManualPresets()
            ),
            smartPresets = listOf(FlydigiSmartPreset(0, "智能温控", 0, 0, 0)),
            actualColdRunLevelMax = 80,
            actualWindRunLevelMax = 6500
        )
    }

    /**
     * Ten gears climb together. The first numbers rise from 40 to 80, which equals coldLevelMax.
     * The second numbers rise from 3200, the windLevelMin, to 6500, the windLevelMax. Gear 4, for
     * example, is 52 and 4200. A new list is built on each call, so each RedMagic profile gets its
     * own.
     */
    private fun redMagicManualPresets(): List<FlydigiCoolingPreset> = listOf(
        FlydigiCoolingPreset("1档", 40, 3200),
        FlydigiCoolingPreset("2档", 44, 3500),
        FlydigiCoolingPreset("3档", 46, 3800),
        FlydigiCoolingPreset("4档", 52, 4200),
        FlydigiCoolingPreset("5档", 58, 4600),
        FlydigiCoolingPreset("6档", 64, 5000),
        FlydigiCoolingPreset("7档", 68, 5400),
        FlydigiCoolingPreset("8档", 72, 5800),
        FlydigiCoolingPreset("9档", 76, 6200),
        FlydigiCoolingPreset("10档", 80, 6500)
    )

    /**
     * This is the only RedMagic profile with overclock off; protection and softwareModes are off
     * as well.
     */
    val REDMAGIC_5_PRO = redMagicProfile(
        model = FlydigiCoolerModel.REDMAGIC_5_PRO,
        title = "红魔 5 Pro",
        slogan = "JACKET5 · 软件智能温控",
        overclock = false,
        protection = false
    )
    /**
     * Its flags are the same as REDMAGIC_6_PRO_PLUS, so the two profiles differ only in model,
     * title and slogan.
     */
    val REDMAGIC_6_PRO = redMagicProfile(
        model = FlydigiCoolerModel.REDMAGIC_6_PRO,
        title = "红魔 6 Pro",
        slogan = "JACKET6 · 固件智能温控",
        overclock = true,
        protection = false
    )
    val REDMAGIC_6_PRO_PLUS = redMagicProfile(
        model = FlydigiCoolerModel.REDMAGIC_6_PRO_PLUS,
        title = "红魔 6 Pro+",
        slogan = "JACKET6Pro · 固件智能温控",
        overclock = true,
        protection = false
    )
    /**
     * This is the only profile that turns on protection and softwareModes, so it alone sets the
     * tenth and twelfth flags to true.
     */
    val REDMAGIC_8_PRO = redMagicProfile(
        model = FlydigiCoolerModel.REDMAGIC_8_PRO,
        title = "红魔 8 Pro",
        slogan = "JACKET8Pro · 新遥测/保护 · 三种软件温控",
        overclock = true,
        protection = true,
        softwareModes = true
    )

    /**
     * Returned by fromChannel for the UNSELECTED model. All nine positional flags are false and
     * the LED set is empty. cooling and smartPresets are omitted, so they take the constructor's
     * defaults.
     */
    val UNSELECTED = FlydigiDeviceProfile(
        model = FlydigiCoolerModel.UNSELECTED,
        title = "散热器",
        slogan = "请先选择品牌、型号和版本",
        capabilities = FlydigiDeviceCapabilities(
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            ledModes = emptySet()
        )
    )

    /**
     * Read from the catalog once, when this object initializes.
     */
    val supportedChannels: Set<String> = CoolerDeviceCatalog.supportedChannels

    /**
     * Any channel that the catalog does not normalize to "auto" is accepted here without being
     * checked against supportedChannels.
     */
    fun isSupportedChannel(channel: String?): Boolean {
        // A channel that normalizes to "auto" is only supported when it literally is "auto"
        if (CoolerDeviceCatalog.normalizeChannel(channel) == "auto") {
            // A null channel gives null here, which is not "auto", so null returns false even if
            // the catalog maps it to "auto". "AUTO" or "Auto" would pass, because only case is
            // ignored.
            return channel?.lowercase() == "auto"
        }
        return true
    }

    /**
     * This is a thin delegate, so behaviour on null follows CoolerDeviceCatalog.isCollaboration.
     */
    fun isCollaborationChannel(channel: String?): Boolean {
        return CoolerDeviceCatalog.isCollaboration(channel)
    }

    /**
     * This delegates unchanged to the catalog; it always returns a non-null String.
     */
    fun baseChannel(channel: String?): String {
        return CoolerDeviceCatalog.baseChannel(channel)
    }

    /**
     * The catalog's title wins when it gives one. Otherwise the profile title is used, and for the
     * UNSELECTED model that title is "散热器".
     */
    fun displayTitleForChannel(channel: String?): String {
        return CoolerDeviceCatalog.displayTitle(channel) ?: fromChannel(channel).title
    }

    /**
     * The when is used as a value and has no else branch, so it must list every
     * FlydigiCoolerModel. A new model will not compile until it gets a branch here. The three
     * Black Shark and RedMagic names map to differently named profiles, e.g. BLACKSHARK_6_PRO to
     * BR62.
     */
    fun fromChannel(channel: String?): FlydigiDeviceProfile {
        return when (FlydigiCoolerModel.fromChannel(channel)) {
            FlydigiCoolerModel.B6X -> B6X
            FlydigiCoolerModel.B7X -> B7X
            FlydigiCoolerModel.B8X -> B8X
            FlydigiCoolerModel.B9X -> B9X
            FlydigiCoolerModel.BLACKSHARK_6_PRO -> BR62
            FlydigiCoolerModel.BLACKSHARK_5_PRO -> BR52
            FlydigiCoolerModel.REDMAGIC_5_PRO -> REDMAGIC_5_PRO
            FlydigiCoolerModel.REDMAGIC_6_PRO -> REDMAGIC_6_PRO
            FlydigiCoolerModel.REDMAGIC_6_PRO_PLUS -> REDMAGIC_6_PRO_PLUS
            FlydigiCoolerModel.REDMAGIC_8_PRO -> REDMAGIC_8_PRO
            FlydigiCoolerModel.UNSELECTED -> UNSELECTED
        }
    }

    /**
     * Returns null for a null, blank or unmatched name. Branches are tested top to bottom and the
     * first match wins, so the order decides the result. For example, "B7X EVA" reaches "b7x_3"
     * before the plain "b7x" branch, and "B9X 昔涟" gives "b9x_10".
     */
    fun channelForAdvertisedName(name: String?): String? {
        // isNullOrBlank smart-casts name to non-null, so the later calls on it and on normalized
        // need no null checks.
        if (name.isNullOrBlank()) return null
        val normalized = name.trim()
        // The whole trimmed name must match, ignoring case. This name contains neither "6 Pro" nor
        // "Cooler 6", so without this early return it would get no Black Shark channel at all.
        if (normalized.equals("Black Shark MagCooler 5pro", ignoreCase = true)) return "br52"
        return when {
            // Edition checks sit above the plain model checks, because "B6X ONE PIECE" also
            // contains "B6X" and would otherwise fall into the plain "b6x" branch. Each edition
            // accepts either a Chinese or a Latin keyword.
            normalized.contains("B6X", ignoreCase = true) && (normalized.contains("航海王", ignoreCase = true) || normalized.contains("ONE PIECE", ignoreCase = true)) -> "b6x_1"
            normalized.contains("B6X", ignoreCase = true) && (normalized.contains("崩坏3", ignoreCase = true) || normalized.contains("HONKAI", ignoreCase = true)) -> "b6x_2"
            normalized.contains("B7X", ignoreCase = true) && (normalized.contains("崩坏3", ignoreCase = true) || normalized.contains("HONKAI", ignoreCase = true)) -> "b7x_2"
            normalized.contains("B7X", ignoreCase = true) && (normalized.contains("EVA", ignoreCase = true) || normalized.contains("EVANGELION", ignoreCase = true)) -> "b7x_3"
            normalized.contains("B7X", ignoreCase = true) && (normalized.contains("镜流", ignoreCase = true) || normalized.contains("JINGLIU", ignoreCase = true)) -> "b7x_4"
            normalized.contains("B7X", ignoreCase = true) && (normalized.contains("甘雨", ignoreCase = true) || normalized.contains("GANYU", ignoreCase = true)) -> "b7x_5"
            normalized.contains("B8X", ignoreCase = true) && (normalized.contains("EVA", ignoreCase = true) || normalized.contains("EVANGELION", ignoreCase = true)) -> "b8x_3"
            normalized.contains("B8X", ignoreCase = true) && (normalized.contains("丹恒", ignoreCase = true) || normalized.contains("DANHENG", ignoreCase = true)) -> "b8x_4"
            // Unlike the other editions, this one matches on a single Latin keyword, with no
            // Chinese alternative.
            normalized.contains("B8X", ignoreCase = true) && normalized.contains("PANDAER", ignoreCase = true) -> "b8x_6"
            normalized.contains("B9X", ignoreCase = true) && (normalized.contains("昔涟", ignoreCase = true) || normalized.contains("CYRENE", ignoreCase = true)) -> "b9x_10"
            normalized.contains("B9X", ignoreCase = true) && (normalized.contains("EVA", ignoreCase = true) || normalized.contains("EVANGELION", ignoreCase = true)) -> "b9x_11"
            // These are fallbacks for names that carry the model code but no known edition
            // keyword. They run before the RedMagic and Black Shark checks, so any name containing
            // "B6X" to "B9X" is claimed by a Flydigi channel first.
            normalized.contains("B6X", ignoreCase = true) -> "b6x"
            normalized.contains("B7X", ignoreCase = true) -> "b7x"
            normalized.contains("B8X", ignoreCase = true) -> "b8x"
            normalized.contains("B9X", ignoreCase = true) -> "b9x"
            // The RedMagic helpers receive the original name rather than the trimmed one.
            RedMagicProtocol.looksLikeRedMagicName(name) -> RedMagicProtocol.channelFromName(name)
            // The Fanren and YuanShen edition checks come before the generic br62 branch, so "BR62
            // 原神" gives "br62_yuanshen" and not "br62".
            normalized.contains("Fanren", ignoreCase = true) || normalized.contains("凡人", ignoreCase = true) -> "br62_fanren"
            normalized.contains("YuanShen", ignoreCase = true) || normalized.contains("Skirk", ignoreCase = true) || normalized.contains("丝柯克", ignoreCase = true) || normalized.contains("原神", ignoreCase = true) -> "br62_yuanshen"
            // This is the last branch that can match. Any name containing "6 Pro", "6Pro", "Cooler
            // 6" or "BR62" gets "br62", provided no earlier branch claimed it. Anything else falls
            // through to null.
            normalized.contains("BR62", ignoreCase = true) || normalized.contains("6 Pro", ignoreCase = true) || normalized.contains("6Pro", ignoreCase = true) ||
                normalized.contains("MagCooler 6", ignoreCase = true) || normalized.contains("Cooler 6", ignoreCase = true) -> "br62"
            else -> null
        }
    }
}
