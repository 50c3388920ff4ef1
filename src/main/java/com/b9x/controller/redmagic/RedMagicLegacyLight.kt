/*
 * Handles lighting for the three legacy base channels listed in isLegacy, which offer only the
 * breath, flow and always-on choices.
 */
package com.b9x.controller.redmagic

import com.b9x.controller.b9x.model.B9xLedMode
import com.b9x.controller.b9x.model.CoolerDeviceCatalog

object RedMagicLegacyLight {
    val choices = listOf(
        B9xLedMode.BREATH to "呼吸",
        B9xLedMode.FLOW to "炫彩",
        B9xLedMode.ALWAYS_ON to "常亮",
    )

    fun isLegacy(channel: String?): Boolean = CoolerDeviceCatalog.baseChannel(channel) in setOf(
        "redmagic_5_pro", "redmagic_6_pro", "redmagic_6_pro_plus",
    )

    fun editorMode(mode: B9xLedMode): B9xLedMode = when (mode) {
        // GRADIENT appears as BREATH in the editor and any other mode as FLOW, yet packet still
        // sends a full breath packet for GRADIENT and null for unhandled modes.
        B9xLedMode.GRADIENT -> B9xLedMode.BREATH
        B9xLedMode.BREATH, B9xLedMode.FLOW, B9xLedMode.ALWAYS_ON -> mode
        else -> B9xLedMode.FLOW
    }

    fun packet(mode: B9xLedMode, rgb: Int): ByteArray? = when (mode) {
        B9xLedMode.GRADIENT -> RedMagicProtocol.lightBreathFull()
        // Masking with 0xFFFFFF drops the alpha byte before the color reaches the protocol.
        B9xLedMode.BREATH -> RedMagicProtocol.lightBreathMono(rgb and 0xFFFFFF)
        B9xLedMode.FLOW -> RedMagicProtocol.lightColorful()
        B9xLedMode.ALWAYS_ON -> RedMagicProtocol.lightStatic(rgb and 0xFFFFFF)
        else -> null
    }

    fun title(mode: Int, wireMode: Int? = null): String = when {
        wireMode == 5 -> "流水"
        else -> choices.firstOrNull { it.first == editorMode(B9xLedMode.fromRaw(mode)) }?.second ?: "炫彩"
    }
}
