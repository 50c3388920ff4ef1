/*
 * Feeds CPU temperature readings in Celsius to a collector: a single null in demo mode, otherwise
 * samples built from a local read and a privileged read.
 */
package com.b9x.controller.ui

import com.b9x.controller.service.B9xPhoneThermalReader
import com.b9x.controller.service.B9xShizukuManager
import com.b9x.controller.service.CpuTemperatureSampler
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runInterruptible

class CpuTemperatureTransform(
    private val viewModel: MainViewModel,
) {
    suspend operator fun invoke(collector: FlowCollector<Float?>, demoEnabled: Boolean) {
        if (demoEnabled) {
            // In demo mode no reading is shown; the flow stays active without emitting further values.
            collector.emitAll(flow {
                emit(null)
                while (true) delay(60_000)
            })
        } else {
            // Either read yields null when it gets no reading; the privileged read is wrapped in
            // runInterruptible so that cancelling the collecting coroutine can interrupt a
            // blocking read.
            collector.emitAll(CpuTemperatureSampler.samples(
                localRead = { B9xPhoneThermalReader.readLocalCpuTemperature(viewModel.app, viewModel.repository.deviceState.value)?.celsius },
                privilegedEnabled = B9xShizukuManager::isReady,
                privilegedRead = { runInterruptible { B9xPhoneThermalReader.readAuthorizedCpuTemperature(viewModel.app)?.celsius } },
            ))
        }
    }
}
