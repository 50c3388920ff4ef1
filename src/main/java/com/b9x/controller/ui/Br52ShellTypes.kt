package com.b9x.controller.ui

import com.b9x.controller.blacksharklegacy.Br52LightingReadback
import com.b9x.controller.blacksharklegacy.Br52LightingStore

/**
 * What the BR52 light page shows, held by its caller so it survives the page: the draft config,
 * whether it is shown, the status line, the packets last built from it and the device's last report.
 */
internal data class Br52LightingShellState(
    val config: Br52LightingStore.Config,
    val show: Boolean,
    val message: String,
    val packets: List<ByteArray>,
    val lastReport: Br52LightingReadback.Snapshot?,
)

/** What the dongle's bulk path can carry; the light page takes a resolver for it and reads no member. */
internal class BulkCapability

/** One calibrated axis: how many calibration points are mapped (0 automatic, 1 mapping in progress). */
internal data class AxisSnapshot(val calibrationPoints: Int)

/** Standard-effect wire codes of the light page beyond Br52Effects: 1 is the light-off effect (the wires are 1..10). */
internal object Br52CustomEffect {
    const val OFF_WIRE = 1
}
