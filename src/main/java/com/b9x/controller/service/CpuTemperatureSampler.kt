/*
 * Builds a CPU temperature flow from two loops running in one channelFlow. The first emits once
 * per refresh period, preferring the last privileged sample and otherwise calling localRead. The
 * second polls the privileged reader while it is enabled and emits each value at once. They share
 * only an AtomicReference with the last privileged sample. Disabling the privileged source or
 * getting a null from it clears that sample, so the first loop falls back to the local reader.
 */
package com.b9x.controller.service

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch

internal object CpuTemperatureSampler {
    const val REFRESH_MS = 1_000L

    private data class Sample(val value: Float, val time: Long)

    fun samples(
        localRead: suspend () -> Float?,
        privilegedEnabled: () -> Boolean,
        privilegedRead: suspend () -> Float?,
        refreshMs: Long = REFRESH_MS,
    ): Flow<Float?> {
        return channelFlow {
            // Runs on collection, so a non-positive period fails the collector rather than the
            // call to samples.
            require(refreshMs > 0)
            val preferred = AtomicReference<Sample?>(null)
            launch {
                while (true) {
                    // A privileged sample is preferred while enabled and younger than three refresh periods.
                    val fresh = preferred.get()?.takeIf {
                        // Milliseconds times 3_000_000 gives three periods in nanoseconds: 1000 ms
                        // allows a sample up to 3 s old.
                        privilegedEnabled() && System.nanoTime() - it.time < refreshMs * 3_000_000L
                    }
                    // While the privileged source is active both loops send, so a collector may
                    // get two values per period.
                    send(fresh?.value ?: localRead())
                    delay(refreshMs)
                }
            }
            launch {
                while (true) {
                    if (privilegedEnabled()) {
                        privilegedRead()?.let {
                            // Checked again after the suspending read; if it was disabled
                            // meanwhile, the value is dropped and the cache cleared.
                            if (privilegedEnabled()) {
                                preferred.set(Sample(it, System.nanoTime()))
                                send(it)
                            } else preferred.set(null)
                        } ?: preferred.set(null)
                    } else preferred.set(null)
                    delay(refreshMs)
                }
            }
        }
    }
}
