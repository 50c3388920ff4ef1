/*
 * Holds a fixed table of cooler editions and turns free-form channel strings into entries of that
 * table. Raw input goes through normalizeChannel, which trims, lowercases, rewrites known aliases
 * and falls back to "auto"; find and baseChannel build on it, and every brand or feature predicate
 * reduces a channel to its family base first. resolveIdentityChannel merges a user-configured
 * channel with one reported by the device. The selectable subset feeds the per-family and
 * per-brand pickers, and the object keeps no mutable state.
 */
package com.b9x.controller.b9x.model

/**
 * 设备版本目录。
 */
object CoolerDeviceCatalog {
    /**
     * Each channel appears once, and several channels can share one base channel; for example
     * "b7x_3" and "b7x_collab" both have base "b7x". Entries with selectable = false can still be
     * resolved through find but are left out of selectableEditions.
     */
    val editions: List<CoolerDeviceEdition> = listOf(
        CoolerDeviceEdition("b6x", "b6x", CoolerBrand.FLYDIGI, "B6X", "标准版", "B6X", "Flyoc™变频制冷技术"),
        CoolerDeviceEdition("b6x_1", "b6x", CoolerBrand.FLYDIGI, "B6X", "航海王", "B6X · 航海王", "Flyoc™变频制冷技术", true, 1),
        CoolerDeviceEdition("b6x_2", "b6x", CoolerBrand.FLYDIGI, "B6X", "崩坏3", "B6X · 崩坏3", "Flyoc™变频制冷技术", true, 2),

        // 旧版 b6x_collab 选择值，仍可识别但不出现在可选列表。
        CoolerDeviceEdition("b6x_collab", "b6x", CoolerBrand.FLYDIGI, "B6X", "航海王", "B6X · 航海王", "Flyoc™变频制冷技术", true, 1, false),

        CoolerDeviceEdition("b7x", "b7x", CoolerBrand.FLYDIGI, "B7X", "标准版", "B7X", "Flyoc™变频制冷技术"),
        CoolerDeviceEdition("b7x_2", "b7x", CoolerBrand.FLYDIGI, "B7X", "崩坏3", "B7X · 崩坏3", "Flyoc™变频制冷技术", true, 2),
        CoolerDeviceEdition("b7x_3", "b7x", CoolerBrand.FLYDIGI, "B7X", "EVA", "B7X · EVA", "Flyoc™变频制冷技术", true, 3),
        CoolerDeviceEdition("b7x_4", "b7x", CoolerBrand.FLYDIGI, "B7X", "镜流", "B7X · 镜流", "Flyoc™变频制冷技术", true, 4),
        CoolerDeviceEdition("b7x_5", "b7x", CoolerBrand.FLYDIGI, "B7X", "甘雨", "B7X · 甘雨", "Flyoc™变频制冷技术", true, 5),

        // 旧版 b7x_collab 选择值，仍可识别但不出现在可选列表。
        CoolerDeviceEdition("b7x_collab", "b7x", CoolerBrand.FLYDIGI, "B7X", "EVA", "B7X · EVA", "Flyoc™变频制冷技术", true, 3, false),

        CoolerDeviceEdition("b8x", "b8x", CoolerBrand.FLYDIGI, "B8X", "标准版", "B8X", "智控骤冷，革新吸风"),
        CoolerDeviceEdition("b8x_collab", "b8x", CoolerBrand.FLYDIGI, "B8X", "联名版", "B8X 联名版", "智控骤冷，革新吸风", true, selectable = false),
        CoolerDeviceEdition("b8x_3", "b8x", CoolerBrand.FLYDIGI, "B8X", "EVA", "B8X · EVA", "智控骤冷，革新吸风", true, 3),
        CoolerDeviceEdition("b8x_4", "b8x", CoolerBrand.FLYDIGI, "B8X", "丹恒·饮月", "B8X · 丹恒·饮月", "智控骤冷，革新吸风", true, 4),

        CoolerDeviceEdition("b8x_6", "b8x", CoolerBrand.FLYDIGI, "B8X", "PANDAER", "B8X · PANDAER", "智控骤冷，革新吸风", true, 6),

        CoolerDeviceEdition("b9x", "b9x", CoolerBrand.FLYDIGI, "B9X", "标准版", "B9X", "吸风强散热，智能稳控温"),
        CoolerDeviceEdition("b9x_collab", "b9x", CoolerBrand.FLYDIGI, "B9X", "联名版", "B9X 联名版", "吸风强散热，智能稳控温", true, selectable = false),
        CoolerDeviceEdition("b9x_10", "b9x", CoolerBrand.FLYDIGI, "B9X", "昔涟", "B9X · 昔涟", "吸风强散热，智能稳控温", true, 10),
        CoolerDeviceEdition("b9x_11", "b9x", CoolerBrand.FLYDIGI, "B9X", "EVA", "B9X · EVA", "吸风强散热，智能稳控温", true, 11),

        CoolerDeviceEdition("br62", "br62", CoolerBrand.BLACKSHARK, "黑鲨 6 Pro", "标准版", "黑鲨 6 Pro", "磁吸制冷 · 屏显 · 智享/静音/超频"),
        CoolerDeviceEdition("br62_yuanshen", "br62", CoolerBrand.BLACKSHARK, "黑鲨 6 Pro", "原神·丝柯克", "黑鲨 6 Pro · 原神", "原神·丝柯克联名外观与官方屏显素材", true),
        CoolerDeviceEdition("br62_fanren", "br62", CoolerBrand.BLACKSHARK, "黑鲨 6 Pro", "凡人修仙传", "黑鲨 6 Pro · 凡人", "凡人修仙传联名外观与官方屏显素材", true),

        CoolerDeviceEdition("br52", "br52", CoolerBrand.BLACKSHARK, "黑鲨 5 Pro", "标准版", "黑鲨 5 Pro", "智享 · 静音 · 五档自定义 · 超频"),
        CoolerDeviceEdition("br52_ag", "br52", CoolerBrand.BLACKSHARK, "黑鲨 5 Pro", "AG联名", "黑鲨 5 Pro · AG", "智享 · 静音 · 五档自定义 · 超频", true),

        CoolerDeviceEdition("redmagic_5_pro", "redmagic_5_pro", CoolerBrand.REDMAGIC, "红魔 5 Pro", "标准版", "红魔 5 Pro", "软件智能温控 · 10档手动档位 · 电池温控 · RGB灯光"),
        CoolerDeviceEdition("redmagic_6_pro", "redmagic_6_pro", CoolerBrand.REDMAGIC, "红魔 6 Pro", "标准版", "红魔 6 Pro", "固件智能温控 · 10档手动档位 · 超频模式 · 电池温控 · RGB灯光"),
        CoolerDeviceEdition("redmagic_6_pro_plus", "redmagic_6_pro_plus", CoolerBrand.REDMAGIC, "红魔 6 Pro+", "标准版", "红魔 6 Pro+", "固件智能温控 · 10档手动档位 · 超频模式 · 电池温控 · RGB灯光", selectable = false),
        CoolerDeviceEdition("redmagic_6_pro_plus_black", "redmagic_6_pro_plus", CoolerBrand.REDMAGIC, "红魔 6 Pro+", "黑色", "红魔 6 Pro+ · 黑色", "智能温控 · 手动档位 · 超频模式 · 电池温控"),
        CoolerDeviceEdition("redmagic_6_pro_plus_white", "redmagic_6_pro_plus", CoolerBrand.REDMAGIC, "红魔 6 Pro+", "白色", "红魔 6 Pro+ · 白色", "智能温控 · 手动档位 · 超频模式 · 电池温控"),
        CoolerDeviceEdition("redmagic_8_pro", "redmagic_8_pro", CoolerBrand.REDMAGIC, "红魔 8 Pro", "标准版", "红魔 8 Pro", "智能温控 · 软件三模式 · 10档手动档位 · 破坏神 · 保护 · 8.5.x灯效 · 固件刷写", selectable = false),
        CoolerDeviceEdition("redmagic_8_pro_black", "redmagic_8_pro", CoolerBrand.REDMAGIC, "红魔 8 Pro", "黑色", "红魔 8 Pro", "智能温控 · 软件三模式 · 10档手动档位 · 破坏神 · 保护 · 8.5.x灯效 · 固件刷写"),
        CoolerDeviceEdition("redmagic_8_pro_white", "redmagic_8_pro", CoolerBrand.REDMAGIC, "红魔 8 Pro", "白色", "红魔 8 Pro", "智能温控 · 软件三模式 · 10档手动档位 · 破坏神 · 保护 · 8.5.x灯效 · 固件刷写"),
    )

    /** 可识别的渠道值，含各版本渠道与旧别名。 */
    val supportedChannels: Set<String> = buildSet {
        // "auto" is a member so that normalizeChannel returns it unchanged instead of treating it
        // as unknown.
        add("auto")
        editions.forEach { add(it.channel) }
        // Most of these aliases are rewritten by normalizeChannel before the set is checked.
        // "blackshark_4_pro" and "blackshark_4_magnetic" have no rewrite and no edition, so they
        // normalize to themselves, find returns null and baseChannel gives "auto".
        add("br62_standard")
        add("blackshark_6_pro")
        add("blackshark_5_pro")
        add("blackshark_5_pro_ag")
        add("blackshark_4_pro")
        add("blackshark_4_magnetic")
        add("rm_magcooler_5pro")
        add("rm_magcooler_6")
        add("rm_magcooler_6pro")
        add("rm_magcooler_8pro")
    }

    /**
     * The list is filtered again on every read rather than cached.
     */
    val selectableEditions: List<CoolerDeviceEdition>
        get() = editions.filter { it.selectable }

    /**
     * Null or unrecognised input yields "auto". For example, " RM_MagCooler_6Pro " is trimmed and
     * lowercased to "rm_magcooler_6pro" and then mapped to "redmagic_6_pro_plus".
     */
    fun normalizeChannel(raw: String?): String {
        val value = raw?.trim()?.lowercase().orEmpty()
        if (value == "br62_standard" || value == "blackshark_6_pro") return "br62"
        if (value == "blackshark_5_pro") return "br52"
        if (value == "blackshark_5_pro_ag") return "br52_ag"
        if (value == "rm_magcooler_5pro") return "redmagic_5_pro"
        if (value == "rm_magcooler_6") return "redmagic_6_pro"
        if (value == "rm_magcooler_6pro") return "redmagic_6_pro_plus"
        if (value == "rm_magcooler_8pro") return "redmagic_8_pro"
        return if (value in supportedChannels) value else "auto"
    }

    /**
     * Returns null for "auto" and for aliases that are accepted but have no edition of their own.
     */
    fun find(channel: String?): CoolerDeviceEdition? {
        val normalized = normalizeChannel(channel)
        return editions.firstOrNull { it.channel == normalized }
    }

    /**
     * The prefix fallback runs only when find fails, and it reads the raw argument, which is not
     * trimmed. For example, "b9x_99" normalizes to "auto" and has no edition, but it still maps to
     * "b9x" here.
     */
    fun baseChannel(channel: String?): String {
        find(channel)?.baseChannel?.let { return it }
        return when {
            channel?.lowercase()?.startsWith("b6x") == true -> "b6x"
            channel?.lowercase()?.startsWith("b7x") == true -> "b7x"
            channel?.lowercase()?.startsWith("b8x") == true -> "b8x"
            channel?.lowercase()?.startsWith("b9x") == true -> "b9x"
            channel?.lowercase()?.startsWith("br62") == true -> "br62"
            channel?.lowercase()?.startsWith("br52") == true -> "br52"
            channel?.lowercase()?.startsWith("redmagic_5") == true -> "redmagic_5_pro"
            // This test must come before the "redmagic_6" prefix, which would also match
            // "redmagic_6_pro_plus" and send it to the wrong family.
            channel?.lowercase()?.startsWith("redmagic_6_pro_plus") == true -> "redmagic_6_pro_plus"
            channel?.lowercase()?.startsWith("redmagic_6") == true -> "redmagic_6_pro"
            channel?.lowercase()?.startsWith("redmagic_8") == true -> "redmagic_8_pro"
            else -> "auto"
        }
    }

    /**
     * The title depends only on the family, so every edition of a family shares one title.
     */
    fun overclockTitle(channel: String?): String = when (baseChannel(channel)) {
        "redmagic_8_pro" -> "破坏神"
        "redmagic_6_pro" -> "超频模式"
        "redmagic_6_pro_plus" -> "超频模式"
        else -> "超频"
    }

    fun isBr62(channel: String?): Boolean = baseChannel(channel) == "br62"
    fun isBlackShark(channel: String?): Boolean = baseChannel(channel) in setOf("br62", "br52")
    fun isLegacyBlackShark(channel: String?): Boolean = baseChannel(channel) in setOf("br52")
    fun isRedMagic(channel: String?): Boolean = baseChannel(channel).startsWith("redmagic_")
    fun exposesRedMagicRpmPower(channel: String?): Boolean = baseChannel(channel) == "redmagic_8_pro"
    /**
     * This is true for the 5 Pro, 6 Pro and 6 Pro+ families, and false for 8 Pro and every
     * non-RedMagic channel.
     */
    fun hidesLegacyRedMagicRpmPower(channel: String?): Boolean = isRedMagic(channel) && !exposesRedMagicRpmPower(channel)
    /**
     * Besides the catalog flag, any raw channel ending in "_collab" counts, even one with no
     * edition.
     */
    fun isCollaboration(channel: String?): Boolean = find(channel)?.collaboration == true || channel?.lowercase()?.endsWith("_collab") == true
    fun displayTitle(channel: String?): String? = find(channel)?.displayName
    fun editionName(channel: String?): String? = find(channel)?.editionName
    fun familyName(channel: String?): String? = find(channel)?.familyName

    /**
     * 自动识别不能覆盖用户手动选择的具体版本。
     *
     * 用户仍为自动识别、所选家族与广播家族不同，或用户选择了家族基础渠道而广播为该家族的具体版本时，
     * 采用广播识别结果；否则保留用户选择。
     */
    fun resolveIdentityChannel(configuredChannel: String?, advertisedChannel: String?): String {
        // Both sides are normalized, so aliases are compared by their canonical channel.
        val configured = normalizeChannel(configuredChannel)
        val advertised = advertisedChannel
            ?.let(::normalizeChannel)
            ?.takeIf { it != "auto" }
            ?: return configured
        if (configured == "auto") return advertised
        val configuredBase = baseChannel(configured)
        // When the families differ, the device report wins. For example, configured "b8x" and
        // advertised "b9x" gives "b9x".
        if (configuredBase != baseChannel(advertised)) return advertised

        val advertisedEdition = find(advertised)
        // The device report replaces the user choice only when the user picked the bare family
        // base and the device names a specific edition. Configured "b8x" with advertised "b8x_3"
        // gives "b8x_3", while configured "b8x_4" with advertised "b8x_3" keeps "b8x_4".
        val keepConfigured = configured != configuredBase ||
            advertisedEdition == null ||
            advertisedEdition.channel == advertisedEdition.baseChannel
        return if (keepConfigured) configured else advertised
    }

    /**
     * Non-selectable entries are excluded. For example, "redmagic_8_pro" yields only its black and
     * white editions.
     */
    fun editionsForFamily(baseChannel: String): List<CoolerDeviceEdition> =
        selectableEditions.filter { it.baseChannel == baseChannel }

    /**
     * The result contains the distinct base channels of the brand's selectable editions, ordered
     * by the priority list. For REDMAGIC this gives 8 Pro, 6 Pro+, 6 Pro and then 5 Pro.
     */
    fun familiesForBrand(brand: CoolerBrand): List<String> {
        val prioritizedBases = when (brand) {
            CoolerBrand.FLYDIGI -> listOf("b9x", "b8x", "b7x", "b6x")
            CoolerBrand.REDMAGIC -> listOf("redmagic_8_pro", "redmagic_6_pro_plus", "redmagic_6_pro", "redmagic_5_pro")
            CoolerBrand.BLACKSHARK -> listOf("br62", "br52")
        }
        return selectableEditions
            .filter { it.brand == brand }
            .map { it.baseChannel }
            .distinct()
            .sortedBy { prioritizedBases.indexOf(it).takeIf { idx -> idx >= 0 } ?: Int.MAX_VALUE }
    }
}
