package com.b9x.controller.redmagic

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Where each of the 16 ring LEDs sits on a unit circle, LED 0 at the top, clockwise. */
object RedMagicLedLayout {
    data class Position(val x: Double, val y: Double)

    fun position(index: Int): Position {
        val angle = (-90.0 + ((index % 16 + 16) % 16) * 22.5) * PI / 180.0
        return Position(cos(angle), sin(angle))
    }
}
