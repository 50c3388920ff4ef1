/*
 * Defines an immutable record of optional integer, boolean and text values plus two integer-keyed
 * byte-array maps. Every scalar defaults to null and both maps default to empty, so a value can be
 * built from only the fields that are known.
 */
package com.b9x.controller.br62

/**
 * As a data class it gets a generated copy, which changes only the named fields. Its generated
 * equals compares the two maps' ByteArray values by reference, not by content.
 */
data class Br62State(
    val coldC:                Int? = null,
    val hotC:                 Int? = null,
    val rpm:                  Int? = null,
    val powerRaw:             Int? = null,
    val voltageRaw:           Int? = null,
    val workMode:             Int? = null,
    val customLevel:          Int? = null,
    val lightMode:            Int? = null,
    val tableMode:            Boolean? = null,
    val lowTempProtection:    Boolean? = null,
    val lowTempProtectionC:   Int? = null,
    val shutdownMinutes:      Int? = null,
    val lcdScreenOn:          Boolean? = null,
    val lcdSaverOn:           Boolean? = null,
    val lcdWallpaperSid:      Int? = null,
    val lcdWallpaperPid:      Int? = null,
    val saverCold:            Boolean? = null,
    val saverRpm:             Boolean? = null,
    val saverPower:           Boolean? = null,
    val firmware:             String? = null,
    val productMode:          Int? = null,
    val lightParameters:      Map<Int, ByteArray> = emptyMap(),
    val macroFrames:          Map<Int, ByteArray> = emptyMap(),
)
