/*
 * Copies the target and wind values into the rememberedB8xExpert fields through settings.copy. It
 * clamps nothing itself; RememberedB8xExpertEdit builds it with values already coerced.
 */
package com.b9x.controller.data.preferences

internal class RememberedB8xExpertSettingsUpdate(
    private val safeTarget: Int,
    private val safeWind: Int,
) : (B9xDeviceScopedSettings) -> B9xDeviceScopedSettings {
    override fun invoke(settings: B9xDeviceScopedSettings): B9xDeviceScopedSettings {
        return settings.copy(
            rememberedB8xExpertTargetC = safeTarget,
            rememberedB8xExpertWindRpm = safeWind,
        )
    }
}
