/*
 * Immutable flags for platform, Shizuku and HyperIsland integration; by default all flags are
 * false, focusProtocol is 0, and helperSummary holds a fixed initial text.
 */
package com.b9x.controller.ui

internal data class SystemIntegrationSnapshot(
    val nativePlatform: Boolean = false,
    val nativePermission: Boolean = false,
    val xiaomi: Boolean = false,
    val focusProtocol: Int = 0,
    val islandCapable: Boolean = false,
    val shizukuInstalled: Boolean = false,
    val shizukuRunning: Boolean = false,
    val shizukuPermission: Boolean = false,
    val hyperIslandInstalled: Boolean = false,
    val helperSummary: String = "正在检测…",
)
