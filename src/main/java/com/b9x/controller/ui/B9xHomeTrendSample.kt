/*
 * One timestamped sample of four temperatures, each possibly null, plus integer rpm and output
 * values.
 */
package com.b9x.controller.ui

private data class B9xHomeTrendSample(
    val timestampMs: Long,
    val cpuTemperature: Float?,
    val batteryTemperature: Float?,
    val coolerTemperature: Float?,
    val hotTemperature: Float?,
    val rpm: Int,
    val output: Int,
)
