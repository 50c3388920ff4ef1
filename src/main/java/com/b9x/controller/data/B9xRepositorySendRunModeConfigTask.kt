/*
 * Wraps one run-mode config send as a Runnable so that it can be scheduled for later. When it
 * runs, it hands its seven captured values to the repository's static send routine.
 */
package com.b9x.controller.data

import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.b9x.protocol.B9xCommand

class B9xRepositorySendRunModeConfigTask(
    private val stamp: Long,
    private val repository: B9xRepository,
    private val key: String,
    private val mode: B9xRunMode,
    private val sentValue: Int?,
    private val sentTableIndex: Int?,
    private val config: B9xCommand.SetRunModeConfig,
) : Runnable {
    /**
     * Passes the values in constructor order, unchanged.
     */
    override fun run() {
        B9xRepository.`sendRunModeConfig$lambda$4`(stamp, repository, key, mode, sentValue, sentTableIndex, config)
    }
}
