/*
 * Lists who controls the cooler at the moment, each with the display label used for that owner.
 */
package com.b9x.controller.automation

enum class AutomationOwner(val label: String) {
    NONE("待机"),
    CHARGING("⚡️充电随动"),
    GAME("🎮游戏联动"),
    BATTERY("🔋电池温度联动"),
    SOFTWARE_BATTERY("🔋电池温控"),
    SOFTWARE_TARGET("🎯目标温控"),
    SOFTWARE_FREE("🌀自由变频"),
    FREEZE("❄ 超频体验"),
    MANUAL("手动接管"),
}
