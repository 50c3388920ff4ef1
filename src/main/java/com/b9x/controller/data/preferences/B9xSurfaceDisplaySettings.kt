/*
 * Holds display settings as one immutable value with defaults, grouped by field prefix into
 * superIsland, native and notification sets that name metrics, buttons and cycle modes as plain
 * strings.
 */
package com.b9x.controller.data.preferences

/**
 * Each list setting is one comma-separated string rather than a collection. Each default button
 * count of 3 matches the three entries in its default button list, but nothing here keeps the two
 * in step. superIslandOuterGlowArgb is the only nullable field and defaults to null.
 */
data class B9xSurfaceDisplaySettings(
    val superIslandSmallMetric: String = "fan",
    val superIslandBigLeftMetric: String = "mode",
    val superIslandBigRightMetric: String = "fan",
    val superIslandDetailOrder: String = "fan,cooler,output",
    val superIslandAodMetric: String = "mode",
    val superIslandProgressMetric: String = "fan",
    val superIslandShowRpmRing: Boolean = true,
    val superIslandOuterGlow: Boolean = false,
    val superIslandOuterGlowArgb: Int? = null,
    val nativePrimaryMetric: String = "cooler",
    val nativeDetailOrder: String = "fan,mode,output",
    val notificationPrimaryMetric: String = "mode",
    val notificationDetailOrder: String = "cooler,fan,output",
    val superIslandButtonCount: Int = 3,
    val superIslandButtons: String = "connection,mode,freeze",
    val superIslandCycleModes: String = "smart,manual,custom,battery,target",
    val nativeButtonCount: Int = 3,
    val nativeButtons: String = "connection,mode,freeze",
    val nativeCycleModes: String = "smart,manual,custom,battery,target",
    val notificationButtonCount: Int = 3,
    val notificationButtons: String = "connection,mode,freeze",
    val notificationCycleModes: String = "smart,manual,custom,battery,target",
    val notificationHideIcon: Boolean = false
)
