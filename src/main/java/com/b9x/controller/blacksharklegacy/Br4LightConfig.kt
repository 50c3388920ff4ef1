/*
 * Holds the light effect settings that Br4Protocol.setLightSettings validates and packs.
 */
package com.b9x.controller.blacksharklegacy

data class Br4LightConfig(
    val effect: Int = 2,
    val periodMs: Int = 1000,
    val colorsRgb: List<Int> = emptyList(),
    val outerSpeed: Int = 0,
    val outerPeriodMs: Int = 65535,
)
