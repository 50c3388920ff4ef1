package com.b9x.controller.data

import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.b9x.protocol.B9xCommand
import kotlin.Pair

class B9xRepository {

    private data class RedMagicAutomaticRetry(
        val target: Pair<Int, Int>,
        val failures: Int,
        val notBefore: Long
    )

    /**
     * A data class, so two snapshots are equal only when every field matches.
     */
    private data class RedMagicSoftwareRefresh(
        val token: Long,
        val address: String?,
        val channel: String,
        val logicalLevel: Int,
        val modeGeneration: Long,
        val userGeneration: Long,
        val powerGeneration: Long,
        val powerTransaction: Long,
        val startedElapsedMs: Long
    )

    /**
     * sentAtElapsedMs and retry default to 0, so an update built without them has no send time and
     * no retries.
     */
    private data class FastModeUpdate(
        val generation: Long,
        val config: B9xCommand.SetRunModeConfig,
        val target: B9xRunMode,
        val expectedSmartPreset: Int?,
        val expectedManualPreset: Int?,
        val label: String,
        val sentAtElapsedMs: Long = 0,
        val retry: Int = 0
    )

}
