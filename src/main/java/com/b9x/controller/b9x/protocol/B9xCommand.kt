/*
 * Lists each request the controller can send as a closed set of values, from reads without
 * arguments to writes that carry their settings. Because the interface is sealed, a when over a
 * command can cover every case without an else branch.
 */
package com.b9x.controller.b9x.protocol

sealed interface B9xCommand {
    data object RequestRealtimeState : B9xCommand
    data object ReadMac : B9xCommand
    data class SetQuickMode(val mode: Int) : B9xCommand
    data class SetWindEnabled(val enabled: Boolean) : B9xCommand
    data class SetColdEnabled(val enabled: Boolean) : B9xCommand
    data class SetColdProtection(val enabled: Boolean) : B9xCommand
    data class SetFanLevel(val level: Int) : B9xCommand
    data class SetColdLevel(val level: Int) : B9xCommand
    data class SetFreezeMode(val enabled: Boolean) : B9xCommand
    data class SetCustomCurve(val levels: List<Int>) : B9xCommand
    data class ReadModeParameters(val mode: Int) : B9xCommand
    data class SetRunModeConfig(
        val mode: Int,
        val targetTemperature: Int,
        val windLevel: Int,
        val coldLevel: Int,
        val windLevelOverclock: Int,
        val coldLevelOverclock: Int,
        val modeCustom: Int = 0
    ) : B9xCommand
    data class ReadLedParameters(val type: Int) : B9xCommand
    /**
     * colorful is false unless the caller sets it.
     */
    data class SetLedConfig(
        val mode: Int,
        val speed: Int,
        val colors: List<Int>,
        val brightness: Int,
        val colorful: Boolean = false
    ) : B9xCommand
    data object ReadTimedShutdown : B9xCommand
    data class SetTimedShutdown(
        val enabled: Boolean,
        val repeat: Boolean,
        val totalMinutes: Int
    ) : B9xCommand
    data object ReadTemperatureHistory : B9xCommand
    data object LightOn : B9xCommand
    data object LightOff : B9xCommand
    /**
     * Because bytes is an array, the generated equals and hashCode compare the array reference,
     * not its contents.
     */
    data class Raw(val bytes: ByteArray) : B9xCommand
}
