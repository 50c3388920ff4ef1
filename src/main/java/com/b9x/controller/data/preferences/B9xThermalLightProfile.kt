/*
 * Default settings for a custom thermal light profile: on, mode, speed, brightness and three
 * stored colour values.
 */
package com.b9x.controller.data.preferences

data class B9xThermalLightProfile(
    val customEnabled: Boolean = false,
    val lightOn: Boolean = true,
    val mode: Int = 0x10,
    val speed: Int = 0x05,
    val colors: String = "16711680,16738816,16776960",
    val brightness: Int = 0x64,
    val colorful: Boolean = false,
)
