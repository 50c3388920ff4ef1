/*
 * Works out which cooler variant a connected device is from its channel string, preview
 * (appearance) ID and device name, and trims the LED modes a profile offers for some variants.
 * resolve first maps the normalized channel to a provisional variant, then picks the cooler model
 * from the channel or, failing that, from the device name. Within that model the appearance ID
 * chooses the final variant. supportedLedModes takes the profile's modes for the run mode and
 * narrows them with a fixed per-series set.
 */
package com.b9x.controller.b9x.model

object FlydigiDeviceVariants {
    fun resolve(channel: String?, appearanceId: Int?, deviceName: String?): FlydigiDeviceVariant {
        val normalized = CoolerDeviceCatalog.normalizeChannel(channel)
        // The channel-derived variant is only used as the fallback for an appearance ID of null or
        // 0; an unlisted channel gives UNKNOWN here.
        val variant = when (normalized) {
            "b9x_collab" -> FlydigiDeviceVariant.B9X_COLLAB
            "b9x_10" -> FlydigiDeviceVariant.B9X_CYRENE
            "b9x_11" -> FlydigiDeviceVariant.B9X_EVA
            "b6x_collab" -> FlydigiDeviceVariant.B6X_COLLAB
            "b8x_collab" -> FlydigiDeviceVariant.B8X_COLLAB
            "b6x" -> FlydigiDeviceVariant.B6X_STANDARD
            "b7x" -> FlydigiDeviceVariant.B7X_STANDARD
            "b8x" -> FlydigiDeviceVariant.B8X_STANDARD
            "b9x" -> FlydigiDeviceVariant.B9X_STANDARD
            "b6x_1" -> FlydigiDeviceVariant.B6X_ONEPIECE
            "b6x_2" -> FlydigiDeviceVariant.B6X_HONKAI3
            "b7x_2" -> FlydigiDeviceVariant.B7X_HONKAI3
            "b7x_3" -> FlydigiDeviceVariant.B7X_EVA
            "b7x_4" -> FlydigiDeviceVariant.B7X_JINGLIU
            "b7x_5" -> FlydigiDeviceVariant.B7X_GANYU
            "b8x_3" -> FlydigiDeviceVariant.B8X_EVA
            "b8x_4" -> FlydigiDeviceVariant.B8X_DANHENG
            "b8x_6" -> FlydigiDeviceVariant.B8X_PANDAER
            "b7x_collab" -> FlydigiDeviceVariant.B7X_COLLAB
            else -> FlydigiDeviceVariant.UNKNOWN
        }
        // The model is read from the raw channel, not the normalized one. Only an UNSELECTED
        // result falls through to name matching, tried in the order B6X, B7X, B8X, B9X, so the
        // first substring hit wins.
        val model = FlydigiCoolerModel.fromChannel(channel).takeUnless { it == FlydigiCoolerModel.UNSELECTED }
            ?: when {
                deviceName?.contains("B6X", ignoreCase = true) == true -> FlydigiCoolerModel.B6X
                deviceName?.contains("B7X", ignoreCase = true) == true -> FlydigiCoolerModel.B7X
                deviceName?.contains("B8X", ignoreCase = true) == true -> FlydigiCoolerModel.B8X
                deviceName?.contains("B9X", ignoreCase = true) == true -> FlydigiCoolerModel.B9X
                else -> null
            }
        // 预览 ID 优先于 channel；预览 ID 为空或 0 时保留 channel 给出的标准/协作差异。
        return when (model) {
            // Example: model B6X with channel "b6x_collab" and appearanceId 0 gives B6X_COLLAB,
            // but appearanceId 2 gives B6X_HONKAI3 whatever the channel said.
            FlydigiCoolerModel.B6X -> when (appearanceId) {
                null, 0 -> variant.takeUnless { it == FlydigiDeviceVariant.UNKNOWN }
                    ?: FlydigiDeviceVariant.B6X_STANDARD
                1 -> FlydigiDeviceVariant.B6X_ONEPIECE
                2 -> FlydigiDeviceVariant.B6X_HONKAI3
                else -> FlydigiDeviceVariant.UNKNOWN
            }
            FlydigiCoolerModel.B7X -> when (appearanceId) {
                null, 0 -> variant.takeUnless { it == FlydigiDeviceVariant.UNKNOWN }
                    ?: FlydigiDeviceVariant.B7X_STANDARD
                2 -> FlydigiDeviceVariant.B7X_HONKAI3
                3 -> FlydigiDeviceVariant.B7X_EVA
                4 -> FlydigiDeviceVariant.B7X_JINGLIU
                5 -> FlydigiDeviceVariant.B7X_GANYU
                else -> FlydigiDeviceVariant.UNKNOWN
            }
            FlydigiCoolerModel.B8X -> when (appearanceId) {
                null, 0 -> variant.takeUnless { it == FlydigiDeviceVariant.UNKNOWN }
                    ?: FlydigiDeviceVariant.B8X_STANDARD
                3 -> FlydigiDeviceVariant.B8X_EVA
                4 -> FlydigiDeviceVariant.B8X_DANHENG
                6 -> FlydigiDeviceVariant.B8X_PANDAER
                else -> FlydigiDeviceVariant.UNKNOWN
            }
            FlydigiCoolerModel.B9X -> when (appearanceId) {
                null, 0 -> variant.takeUnless { it == FlydigiDeviceVariant.UNKNOWN }
                    ?: FlydigiDeviceVariant.B9X_STANDARD
                // IDs 10 and 11 match the suffixes of the "b9x_10" and "b9x_11" channels above.
                10 -> FlydigiDeviceVariant.B9X_CYRENE
                11 -> FlydigiDeviceVariant.B9X_EVA
                else -> FlydigiDeviceVariant.UNKNOWN
            }
            else -> FlydigiDeviceVariant.UNKNOWN
        }
    }

    fun supportedLedModes(
        profile: FlydigiDeviceProfile,
        variant: FlydigiDeviceVariant,
        runMode: B9xRunMode
    ): Set<B9xLedMode> {
        // The profile's modes are the upper bound for the special variants, and the only set for
        // all other variants.
        val base = profile.supportedLedModesFor(runMode)
        return when (variant) {
            FlydigiDeviceVariant.B8X_EVA,
            FlydigiDeviceVariant.B8X_DANHENG,
            FlydigiDeviceVariant.B8X_PANDAER -> base.intersect(b8xLedModes)
            FlydigiDeviceVariant.B9X_CYRENE,
            FlydigiDeviceVariant.B9X_EVA -> base.intersect(b9xLedModes) + B9xLedMode.THEME
            else -> base
        }
    }

    /**
     * Compared with b9xLedModes, this set leaves out RHYTHM, CYBERPUNK and COLLISION.
     */
    private val b8xLedModes = linkedSetOf(
        B9xLedMode.FLOW, B9xLedMode.BREATH, B9xLedMode.GRADIENT, B9xLedMode.CUTOVER,
        B9xLedMode.MULTI_ROTATION, B9xLedMode.THROB, B9xLedMode.ALWAYS_ON
    )

    private val b9xLedModes = linkedSetOf(
        B9xLedMode.FLOW, B9xLedMode.BREATH, B9xLedMode.GRADIENT, B9xLedMode.CUTOVER,
        B9xLedMode.ALWAYS_ON, B9xLedMode.MULTI_ROTATION, B9xLedMode.THROB,
        B9xLedMode.RHYTHM, B9xLedMode.CYBERPUNK, B9xLedMode.COLLISION
    )
}
