/*
 * Forwards the disconnect status, the ages and the evidence text, together with the repository's
 * appContext, to the diagnostics capture.
 */
package com.b9x.controller.data

import com.b9x.controller.service.Br52DisconnectDiagnostics

internal fun B9xRepository.captureLegacy52DisconnectEvidence(
    status: Int,
    ageMs: Long,
    rxAgeMs: Long,
    evidence: String,
) {
    Br52DisconnectDiagnostics.capture(appContext, status, ageMs, rxAgeMs, evidence)
}
