/*
 * Works out a cooler's displayed model, edition and confidence label from its device state and an
 * optional selected channel. Checks run in a fixed order: the Red Magic identity first, then
 * legacy Black Shark, then the Flydigi B-series families, and finally the BR62 / MagCooler 6 Pro
 * fallback. Each stage returns as soon as it matches. A channel the user chose takes precedence
 * over one derived from the advertised BLE name. The confidence string records which of these
 * sources produced the answer.
 */
package com.b9x.controller.b9x.model

import com.b9x.controller.redmagic.RedMagicProtocol

object B9xDeviceIdentityResolver {
    /**
     * A null channel skips every channel-based check, so only the device name and appearance ID
     * decide the result.
     */
    fun resolve(state: B9xDeviceState, channel: String? = null): B9xDeviceIdentity {
        val name = state.deviceName.orEmpty()
        val catalog = CoolerDeviceCatalog.find(channel)
        val redMagicChannel = CoolerDeviceCatalog.baseChannel(channel).takeIf { CoolerDeviceCatalog.isRedMagic(it) }
        val nameRedMagicChannel = RedMagicProtocol.channelFromName(name).takeIf {
            it != "auto" && RedMagicProtocol.isKnownChannel(it)
        }
        // A Red Magic channel from the user's selection wins over one parsed from the name; the
        // name-derived one is ignored when it is "auto" or not a known channel.
        val redMagic = redMagicChannel ?: nameRedMagicChannel
        if (redMagic != null) {
            val title = CoolerDeviceCatalog.displayTitle(redMagic)
                .takeIf { it != redMagic }
                ?: RedMagicProtocol.displayNameFromChannel(redMagic)
            // Throws IllegalStateException if neither the catalog title nor the protocol name
            // lookup yields a title.
            checkNotNull(title)
            val edition = catalog?.editionName ?: "标准版"
            val confidence = if (redMagicChannel != null) "用户选择型号 + 红魔 BLE 身份" else "红魔 BLE 名称/设备通道"
            return B9xDeviceIdentity(title, edition, state.appearanceId, confidence)
        }
        // A legacy Black Shark channel can come from the selected base channel or, failing that,
        // from the Flydigi advertised-name mapping, but only if that mapping is itself a legacy
        // Black Shark channel.
        val legacyBlackShark = CoolerDeviceCatalog.baseChannel(channel)
            .takeIf { CoolerDeviceCatalog.isLegacyBlackShark(it) }
            ?: FlydigiDeviceProfiles.channelForAdvertisedName(name)
                ?.takeIf { CoolerDeviceCatalog.isLegacyBlackShark(it) }
        if (legacyBlackShark != null) {
            val title = CoolerDeviceCatalog.familyName(legacyBlackShark) ?: "黑鲨散热器"
            // The catalog edition is used only when the catalog entry has the same base channel as
            // the matched Black Shark channel.
            val edition = catalog?.takeIf { it.baseChannel == legacyBlackShark }?.editionName
                ?: CoolerDeviceCatalog.editionName(legacyBlackShark)
                ?: "标准版"
            // This tests the raw channel, not its base channel, so the "user selected" label
            // depends on that raw value passing the check.
            val confidence = if (CoolerDeviceCatalog.isLegacyBlackShark(channel)) "用户选择型号 + 黑鲨 BLE 身份" else "黑鲨 BLE 名称/设备通道"
            return B9xDeviceIdentity(title, edition, state.appearanceId, confidence)
        }
        // BR62, 6 Pro, MagCooler 6 or Black Shark names skip the Flydigi block and reach the fixed
        // MagCooler 6 Pro result below.
        val standardFlydigiName = CoolerDeviceCatalog.isBr62(channel) ||
            name.contains("BR62", true) ||
            name.contains("6 Pro", true) ||
            name.contains("6Pro", true) ||
            name.contains("MagCooler 6", true) ||
            name.contains("黑鲨", true)
        if (!standardFlydigiName) {
            val model = FlydigiCoolerModel.fromChannel(channel)
            // A model parsed from the channel outranks the name. Name checks run B6X through B9X
            // in order, so a name containing both B6X and B9X yields B6X. A blank name gets the
            // generic Flydigi label.
            val familyName = when (model) {
                FlydigiCoolerModel.B6X -> "B6X"
                FlydigiCoolerModel.B7X -> "B7X"
                FlydigiCoolerModel.B8X -> "B8X"
                FlydigiCoolerModel.B9X -> "B9X"
                else -> when {
                    name.contains("B6X", true) -> "B6X"
                    name.contains("B7X", true) -> "B7X"
                    name.contains("B8X", true) -> "B8X"
                    name.contains("B9X", true) -> "B9X"
                    name.isNotBlank() -> name
                    else -> "飞智散热器"
                }
            }
            val variant = FlydigiDeviceVariants.resolve(
                channel = channel,
                appearanceId = state.appearanceId,
                deviceName = state.deviceName,
            )
            // Edition priority is a known variant, then the catalog edition, then an EVA name
            // match, then the raw appearance ID, then the unrecognised fallback.
            val variantName = when {
                variant != FlydigiDeviceVariant.UNKNOWN -> variant.officialName
                catalog != null -> catalog.editionName
                name.contains("EVA", true) || name.contains("EVANGELION", true) -> "EVA 联名款"
                // For example, appearanceId 5 is formatted as 0x05 and appearanceId 171 as 0xAB.
                state.appearanceId != null -> "外观 ID 0x%02X · 未收录变体".format(state.appearanceId)
                else -> "标准版 / 未识别"
            }
            // A known variant counts as hardware-confirmed only when an appearance ID is also
            // present; otherwise the later cases decide.
            val confidence = when {
                variant != FlydigiDeviceVariant.UNKNOWN && state.appearanceId != null -> "官方资源变体 ID + 0x13 外观/硬件 ID"
                catalog?.collaboration == true -> "用户选择版本"
                variantName == "EVA 联名款" -> "BLE 名称"
                state.appearanceId != null -> "0x13 外观/硬件 ID"
                else -> "未提供硬件 ID"
            }
            return B9xDeviceIdentity(familyName, variantName, state.appearanceId, confidence)
        }
        // A catalog edition wins over the name keywords; with neither, the standard edition is
        // used.
        val editionFromCatalog = catalog?.editionName
        val editionFromName = when {
            editionFromCatalog != null -> editionFromCatalog
            name.contains("Fanren", true) || name.contains("凡人", true) -> "凡人修仙传"
            name.contains("YuanShen", true) || name.contains("Skirk", true) || name.contains("丝柯克", true) -> "原神·丝柯克"
            else -> "标准版"
        }
        val confidence = if (catalog != null) "用户选择版本 + BR62 BLE 身份" else "BR62 BLE 名称/设备通道"
        return B9xDeviceIdentity(
            modelName = "黑鲨 MagCooler 6 Pro",
            editionLabel = editionFromName,
            appearanceId = state.appearanceId,
            confidence = confidence,
        )
    }
}
