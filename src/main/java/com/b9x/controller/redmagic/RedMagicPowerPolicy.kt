/*
 * Tracks whether a controlled output is on by combining the user's pending on/off intent with
 * timestamped observations: official status frames, the 1011 shadow value, RPM and power. Callers
 * record a command with intent(), report write acknowledgements with powerWriteAcknowledged(), and
 * pass every incoming value through observe(), which returns the resulting display state. A
 * pending intent is closed by failSoftwareOnIfUnconfirmed(), finishSoftwareOff() or
 * rollbackSoftwareOff(). The query methods read the same timestamps without changing them. Every
 * decision compares stored millisecond timestamps with the caller's now, so all calls must share
 * one time base, the one System.currentTimeMillis() supplies as a default.
 */
package com.b9x.controller.redmagic

/**
 * Instances hold plain mutable fields with no synchronization.
 */
internal class RedMagicPowerPolicy {
    /**
     * USER_ON and USER_OFF count as pending only until intentUntil; NONE means no command is in
     * flight.
     */
    private enum class Intent { NONE, USER_ON, USER_OFF }

    /**
     * Set by the caller; when true, power readings alone never count as running evidence, and
     * hard-stop confirmation also needs a settled zero-RPM sample.
     */
    var stoppedLightingPossible = false
    /**
     * Three states: null until the first decisive evidence, then true or false; only this class
     * writes it.
     */
    var displayOn: Boolean? = null
        private set
    private var intent = Intent.NONE
    private var intentUntil = 0L
    /**
     * Long.MIN_VALUE / 2 is the "never" timestamp: now minus it stays in range, while now minus
     * Long.MIN_VALUE would overflow; checks against MIN_VALUE / 4 test whether a timestamp has
     * been set.
     */
    private var explicitOnAt = Long.MIN_VALUE / 2L
    private var explicitOffAt = Long.MIN_VALUE / 2L
    /**
     * Running samples older than this cannot confirm a start; it stays at Long.MAX_VALUE while an
     * on write is unacknowledged.
     */
    private var startEvidenceNotBefore = Long.MIN_VALUE / 2L
    private var stoppedAt = Long.MIN_VALUE / 2L
    private var hardStoppedAt = Long.MIN_VALUE / 2L
    private var officialRunningAt = Long.MIN_VALUE / 2L
    /**
     * Until this time after an on, a non-notified external off is not acted on and idle samples
     * cannot turn the display off.
     */
    private var holdUntil = 0L
    private var softwareOffExternalOnBlockUntil = 0L
    private var softwareOffStrongIntentUntil = 0L
    private var rpmAt = Long.MIN_VALUE / 2L
    private var lastZeroRpmAt = Long.MIN_VALUE / 2L
    private var powerAt = Long.MIN_VALUE / 2L
    private var rpm = 0
    private var watts = 0
    private var onHintAt = Long.MIN_VALUE / 2L
    /**
     * Holds the first byte of the last 1011 value, or 2 or 3 after an acknowledged on or off
     * write.
     */
    private var lastRaw1011: Int? = null
    private var lastRaw1011At = Long.MIN_VALUE / 2L
    private var lastOfficialStatus: Int? = null
    private var lastOfficialStatusAt = Long.MIN_VALUE / 2L
    private var lastLiveOutputStatus: Int? = null
    private var lastLiveOutputAt = Long.MIN_VALUE / 2L
    private var awaitingOnWrite = false
    private var softwareOffAckAt = Long.MIN_VALUE / 2L
    /**
     * Start of a 1300 ms window in which running samples are counted toward an external wake.
     */
    private var onCandidateAt = 0L
    private var onCandidateCount = 0
    /**
     * Time the current run of fresh idle samples began; 0 means no run is in progress.
     */
    private var idleCandidateAt = 0L
    /**
     * When true, a known-off display is woken only after a zero-RPM sample newer than stoppedAt.
     */
    private var requireStoppedEpochForWake = false
    /**
     * Counts offs detected while the display was on or a start was pending and no software off was
     * in progress; reset() leaves it untouched, so it keeps rising across resets.
     */
    var externalOffGeneration: Long = 0L
        private set

    /**
     * Restores every field to its initial value except externalOffGeneration.
     */
    fun reset() {
        stoppedLightingPossible = false
        displayOn = null
        intent = Intent.NONE
        intentUntil = 0L
        explicitOnAt = Long.MIN_VALUE / 2L
        explicitOffAt = Long.MIN_VALUE / 2L
        startEvidenceNotBefore = Long.MIN_VALUE / 2L
        stoppedAt = Long.MIN_VALUE / 2L
        hardStoppedAt = Long.MIN_VALUE / 2L
        officialRunningAt = Long.MIN_VALUE / 2L
        holdUntil = 0L
        softwareOffExternalOnBlockUntil = 0L
        softwareOffStrongIntentUntil = 0L
        rpmAt = Long.MIN_VALUE / 2L
        lastZeroRpmAt = Long.MIN_VALUE / 2L
        powerAt = Long.MIN_VALUE / 2L
        rpm = 0
        watts = 0
        onHintAt = Long.MIN_VALUE / 2L
        lastRaw1011 = null
        lastRaw1011At = Long.MIN_VALUE / 2L
        lastOfficialStatus = null
        lastOfficialStatusAt = Long.MIN_VALUE / 2L
        lastLiveOutputStatus = null
        lastLiveOutputAt = Long.MIN_VALUE / 2L
        awaitingOnWrite = false
        softwareOffAckAt = Long.MIN_VALUE / 2L
        onCandidateAt = 0L
        onCandidateCount = 0
        idleCandidateAt = 0L
        requireStoppedEpochForWake = false
    }

    /**
     * Example: enabled at now = 1000 with the defaults gives intentUntil 13000,
     * startEvidenceNotBefore 1000 and holdUntil 7000; with waitForOnWrite, start evidence waits
     * for powerWriteAcknowledged().
     */
    fun intent(enabled: Boolean, now: Long, grace: Long = 6_000L, startEvidenceDelayMs: Long = 0L, waitForOnWrite: Boolean = false) {
        // Candidate counters are cleared so samples gathered before the command cannot count
        // toward its outcome.
        onHintAt = Long.MIN_VALUE / 2L
        onCandidateAt = 0L
        onCandidateCount = 0
        idleCandidateAt = 0L
        awaitingOnWrite = enabled && waitForOnWrite
        softwareOffAckAt = Long.MIN_VALUE / 2L
        if (enabled) {
            requireStoppedEpochForWake = false
            intent = Intent.USER_ON
            intentUntil = now + 12_000L
            explicitOnAt = now
            explicitOffAt = Long.MIN_VALUE / 2L
            // While waiting for the write acknowledgement no start evidence is accepted.
            startEvidenceNotBefore = if (awaitingOnWrite) Long.MAX_VALUE else now + startEvidenceDelayMs.coerceAtLeast(0L)
            holdUntil = now + grace
            softwareOffExternalOnBlockUntil = 0L
            softwareOffStrongIntentUntil = 0L
            // An unknown display becomes known off, so the start is confirmed through the starting
            // branches; a display already on stays on.
            if (displayOn == null) displayOn = false
        } else {
            // Require a real stopped-state observation before any external wake is honored.
            requireStoppedEpochForWake = true
            intent = Intent.USER_OFF
            intentUntil = now + 9_000L
            explicitOffAt = now
            explicitOnAt = Long.MIN_VALUE / 2L
            startEvidenceNotBefore = Long.MIN_VALUE / 2L
            displayOn = false
            // Marking the stop epoch now means hasFreshRunningEvidence ignores any running sample
            // taken before the off command.
            stoppedAt = now
            hardStoppedAt = Long.MIN_VALUE / 2L
            officialRunningAt = Long.MIN_VALUE / 2L
            holdUntil = 0L
            // Running samples shortly after a software off are not trusted as an external wake.
            softwareOffExternalOnBlockUntil = now + 1_800L
            // The strong window of 7 s ends before the 9 s intent window; the final step of
            // observe() depends on that gap.
            softwareOffStrongIntentUntil = now + 7_000L
            // Readings are zeroed so values from before the off cannot satisfy
            // softwareOffConfirmed().
            rpm = 0
            watts = 0
            rpmAt = Long.MIN_VALUE / 2L
            lastZeroRpmAt = Long.MIN_VALUE / 2L
            powerAt = Long.MIN_VALUE / 2L
        }
    }

    /**
     * Both windows are inclusive and expire by time alone, even if intent is never cleared.
     */
    fun isStarting(now: Long): Boolean = intent == Intent.USER_ON && now <= intentUntil
    fun isStopping(now: Long): Boolean = intent == Intent.USER_OFF && now <= intentUntil

    /**
     * An on acknowledgement that arrives without a start waiting for it only updates the shadow
     * value.
     */
    fun powerWriteAcknowledged(enabled: Boolean, now: Long) {
        // The acknowledged write is recorded as the current 1011 shadow value.
        lastRaw1011 = if (enabled) 2 else 3
        lastRaw1011At = now
        if (enabled && intent == Intent.USER_ON && awaitingOnWrite) {
            awaitingOnWrite = false
            explicitOnAt = now
            intentUntil = now + 12_000L
            // Only accept evidence that is clearly newer than the acknowledgement.
            startEvidenceNotBefore = now + 260L
            // Invalidate older evidence so it cannot confirm this start.
            rpmAt = Long.MIN_VALUE / 2L
            powerAt = Long.MIN_VALUE / 2L
            officialRunningAt = Long.MIN_VALUE / 2L
            rpm = 0
            watts = 0
        } else if (!enabled && intent == Intent.USER_OFF) {
            softwareOffAckAt = now
        }
    }
    /**
     * Example: explicitOnAt 1000 and now 5000 give 2600; from 7600 on, or with no recorded on, the
     * result is 0.
     */
    fun softwareOnConfirmationRemainingMs(now: Long): Long = (explicitOnAt + 6_600L - now).coerceAtLeast(0L)

    /**
     * Returns false when no off was ever recorded.
     */
    fun softwareOffConfirmed(now: Long = System.currentTimeMillis()): Boolean {
        if (explicitOffAt <= Long.MIN_VALUE / 4L) return false
        // Off is confirmed either by a settled hard stop, or by fresh zero RPM and
        // low power after the off write with no newer running evidence.
        val zeroRpmSettled = lastZeroRpmAt > explicitOffAt + 120L && now - lastZeroRpmAt in 0L..1800L
        val powerSettled = powerAt > explicitOffAt + 120L && watts <= 2 && now - powerAt in 0L..1800L
        // Example: off at 10000, hard stop at 10100 (more than 80 ms later) and now 11500 (1400 ms
        // after the stop) settle, provided nothing ran after the stop.
        val hardStopSettled = hardStoppedAt > explicitOffAt + 80L &&
            now - hardStoppedAt in 1200L..5200L &&
            officialRunningAt < hardStoppedAt &&
            (rpmAt <= hardStoppedAt || rpm <= 150) &&
            (!stoppedLightingPossible || zeroRpmSettled) &&
            (stoppedLightingPossible || powerAt <= hardStoppedAt || watts <= 2)
        if (hardStopSettled) return true
        if (!zeroRpmSettled || !powerSettled) return false
        // The later of the two stop marks; any running evidence newer than it blocks confirmation.
        val zeroBase = maxOf(hardStoppedAt, lastZeroRpmAt)
        return officialRunningAt <= zeroBase && (rpmAt <= zeroBase || rpm <= 150) &&
            (stoppedLightingPossible || powerAt <= zeroBase || watts <= 2)
    }
    /**
     * Only evidence newer than stoppedAt and at most 3 s old counts; RPM must exceed 150 here,
     * while observe() needs more than 300 for drive evidence.
     */
    fun hasFreshRunningEvidence(now: Long): Boolean =
        (officialRunningAt > stoppedAt && now - officialRunningAt in 0L..3_000L) ||
            (rpmAt > stoppedAt && now - rpmAt in 0L..3_000L && rpm > 150) ||
            // With stopped lighting possible, power alone is not drive evidence.
            (!stoppedLightingPossible && powerAt > stoppedAt && now - powerAt in 0L..3_000L && watts > 2)

    /** True only after fresh status/RPM/power evidence, never command-shadow alone. */
    fun controlRunning(now: Long): Boolean =
        displayOn == true && !isStopping(now) && hasFreshRunningEvidence(now)

    /** True while running but the recent 1011 shadow still reports the off value. */
    fun needsRunningShadowSync(now: Long): Boolean =
        controlRunning(now) && lastRaw1011?.let { it == 3 && now - lastRaw1011At in 0L..6_500L } == true

    /** True when the last 1011 shadow value is the running value. */
    fun runningShadowAligned(): Boolean = lastRaw1011 == 2

    /**
     * Unlike powerWriteAcknowledged(), this changes only the shadow value and leaves intent and
     * evidence untouched.
     */
    fun runningShadowAcknowledged(now: Long) {
        lastRaw1011 = 2
        lastRaw1011At = now
    }

    /**
     * A start is re-armed when the display is known off, when a fresh official
     * status reports 127, or when the running shadow is set while fresh status or
     * idle RPM/power show no running controller.
     */
    fun shouldRearmSoftwareStart(now: Long): Boolean {
        // Shadow and official status count as fresh for 6.5 s, RPM and power for 3.5 s.
        val rawFresh = lastRaw1011?.let { now - lastRaw1011At in 0L..6_500L } == true
        val officialFresh = lastOfficialStatus?.let { now - lastOfficialStatusAt in 0L..6_500L } == true &&
            lastOfficialStatus == 127
        val rpmFresh = now - rpmAt in 0L..3_500L
        val powerFresh = now - powerAt in 0L..3_500L
        val idleOutput = rpmFresh && powerFresh && rpm <= 150 && watts <= 2
        val rearmByRaw = rawFresh && lastRaw1011 == 2 && (officialFresh || idleOutput) &&
            !hasFreshRunningEvidence(now)
        // A null display state re-arms only through a fresh 127 or the shadow path.
        return displayOn == false || officialFresh || rearmByRaw
    }

    /** A fresh running status/RPM/power tuple must not turn a button tap into a toggle-off. */
    fun softwareStartAlreadyRunning(now: Long): Boolean =
        displayOn == true && hasFreshRunningEvidence(now) && !isStopping(now)

    /** A stop is re-armed while the controller still runs after a recent off shadow. */
    fun shouldRearmSoftwareStop(now: Long): Boolean =
        displayOn == true && hasFreshRunningEvidence(now) &&
            lastRaw1011?.let { it == 3 && now - lastRaw1011At in 0L..6_500L } == true

    /**
     * Timeout path for a software start: if no fresh running evidence arrived,
     * the start is dropped and the display is treated as off.
     */
    fun failSoftwareOnIfUnconfirmed(now: Long): Boolean {
        if (intent != Intent.USER_ON || hasFreshRunningEvidence(now)) return false
        intent = Intent.NONE
        intentUntil = 0L
        awaitingOnWrite = false
        displayOn = false
        // The failed start counts as a stopped epoch.
        stoppedAt = now
        holdUntil = 0L
        onHintAt = Long.MIN_VALUE / 2L
        onCandidateAt = 0L
        onCandidateCount = 0
        return true
    }

    /**
     * Does nothing unless a software off is pending; stoppedAt never moves backward.
     */
    fun finishSoftwareOff(now: Long) {
        if (intent != Intent.USER_OFF) return
        intent = Intent.NONE
        intentUntil = 0L
        displayOn = false
        stoppedAt = maxOf(stoppedAt, now)
        softwareOffExternalOnBlockUntil = 0L
        softwareOffStrongIntentUntil = 0L
        onHintAt = Long.MIN_VALUE / 2L
        onCandidateAt = 0L
        onCandidateCount = 0
    }

    /** Reverts a failed software off; stoppedAt is left unchanged. */
    fun rollbackSoftwareOff(now: Long) {
        intent = Intent.NONE
        intentUntil = 0L
        displayOn = true
        officialRunningAt = maxOf(officialRunningAt, now)
        softwareOffExternalOnBlockUntil = 0L
        softwareOffStrongIntentUntil = 0L
        onHintAt = Long.MIN_VALUE / 2L
        onCandidateAt = 0L
        onCandidateCount = 0
    }

    /**
     * Processes a state update and returns the resulting display state, or null
     * while it is still unknown.
     */
    fun observe(uuid: String, value: ByteArray, parsed: RedMagicState, now: Long, modeGraceUntil: Long, fromNotification: Boolean = false): Boolean? {
        val uuidName = uuid.uppercase()
        // The stored value comes from parsed.rpm, defaulting to 0 when null, but the sample counts
        // only when the state parser accepts the raw bytes.
        val hasRpm = (uuidName in setOf("101C", "1019") || (uuidName == "1015" && value.size >= 3 && (value[0].toInt() and 0xff) == 0x08)) &&
            RedMagicStateParser.parseRpm(value) != null
        val hasPower = (uuidName in setOf("101D", "101A") || (uuidName == "1015" && value.size >= 2 && (value[0].toInt() and 0xff) == 0x09)) &&
            RedMagicStateParser.parsePower(value) != null
        if (hasRpm) {
            val newRpm = parsed.rpm ?: 0
            rpm = newRpm
            rpmAt = now
            // Any sample at or below 150 RPM, not only exactly zero, moves the zero-RPM mark.
            if (newRpm <= 150) lastZeroRpmAt = now
        }
        if (hasPower) { watts = parsed.powerW ?: 0; powerAt = now }
        // -1 marks a value that is not a status frame, so later checks can use status >= 0.
        val status = if (uuidName == "1015" && value.size >= 2 && (value[0].toInt() and 0xff) == 0x05) value[1].toInt() and 0xff else -1
        // Null for other UUIDs and for an empty value.
        val raw1011 = if (uuidName == "1011") value.firstOrNull()?.toInt()?.and(0xff) else null
        raw1011?.let { lastRaw1011 = it; lastRaw1011At = now }
        if (status >= 0) {
            lastOfficialStatus = status
            lastOfficialStatusAt = now
        }
        // Only notified statuses count as live output.
        if (fromNotification && status in setOf(0, 1, 128, 129, 127)) {
            lastLiveOutputStatus = status
            lastLiveOutputAt = now
        }
        var starting = isStarting(now)
        val stopping = isStopping(now)
        val inModeGrace = now <= modeGraceUntil
        val liveOutputFresh = lastLiveOutputStatus in setOf(0, 1, 128, 129) && now - lastLiveOutputAt in 0L..4_200L
        // A non-notified 127 is ignored while a fresh live running status exists and no stop is pending.
        val externalOff = raw1011 == 3 && fromNotification ||
            (status == 127 && (fromNotification || stopping || !liveOutputFresh))
        val runningStatus = status in setOf(0, 1, 128, 129)
        val startingBeforeEvidence = starting && now < startEvidenceNotBefore
        // Only a notified off outside the pre-evidence start window and outside a software stop is
        // forced through.
        val externalOffEvidence = fromNotification && externalOff && !startingBeforeEvidence && !stopping
        if (externalOff) {
            // A suppressed off only records a hard stop, so softwareOffConfirmed() can still use
            // it.
            if (!externalOffEvidence && (starting || inModeGrace || (displayOn == true && !stopping && now <= holdUntil))) {
                if (status == 127) hardStoppedAt = maxOf(hardStoppedAt, now)
            } else {
                if (!stopping && (displayOn == true || starting)) externalOffGeneration++
                requireStoppedEpochForWake = true
                displayOn = false
                stoppedAt = now
                if (status == 127) hardStoppedAt = now
                onHintAt = Long.MIN_VALUE / 2L
                onCandidateAt = 0L
                onCandidateCount = 0
                idleCandidateAt = 0L
                // During a software stop the intent and readings are kept so the off can still be
                // confirmed or rolled back.
                if (!stopping) {
                    rpm = 0
                    watts = 0
                    intent = Intent.NONE
                    intentUntil = 0L
                    holdUntil = 0L
                    officialRunningAt = Long.MIN_VALUE / 2L
                    lastZeroRpmAt = Long.MIN_VALUE / 2L
                    starting = false
                }
            }
        }

        // A shadow value of 2 only sets a wake hint; only a running status frame can turn the
        // display on here.
        if (raw1011 == 2 || runningStatus) {
            if (displayOn == false) onHintAt = now
            if (runningStatus) {
                officialRunningAt = now
                // Example: off acknowledged at 5000 and a notified running status at 5300 (at
                // least 260 ms later) after a hard stop newer than the off let the display turn on
                // during the stop.
                val offAckSettled = stopping && fromNotification && softwareOffAckAt > Long.MIN_VALUE / 4L &&
                    now - softwareOffAckAt >= 260L && hardStoppedAt > explicitOffAt
                // A known off with no zero-RPM sample since the stop is not woken by a running
                // status unless a start is pending.
                val wakeBlocked = displayOn == false && requireStoppedEpochForWake && lastZeroRpmAt <= stoppedAt && !starting
                if (fromNotification && (!stopping || offAckSettled) && !startingBeforeEvidence && !wakeBlocked) {
                    displayOn = true
                    requireStoppedEpochForWake = false
                    intent = Intent.NONE
                    intentUntil = 0L
                    awaitingOnWrite = false
                    holdUntil = now + 800L
                } else if (starting && now >= startEvidenceNotBefore) {
                    displayOn = true
                    intent = Intent.NONE
                    intentUntil = 0L
                    holdUntil = maxOf(holdUntil, now + 800L)
                    onHintAt = Long.MIN_VALUE / 2L
                    onCandidateAt = 0L
                    onCandidateCount = 0
                } else if (!stopping && displayOn != false && now - explicitOffAt >= 320L && now - stoppedAt >= 320L) {
                    displayOn = true
                    holdUntil = maxOf(holdUntil, now + 800L)
                }
            }
        }

        if (hasRpm || hasPower) {
            // Between 151 and 300 RPM a sample is neither drive evidence nor idle.
            val oldRpmRunning = hasRpm && rpm > 300
            // With stopped lighting possible, power alone is not drive evidence.
            val oldPowerRunning = !stoppedLightingPossible && hasPower && watts > 2
            val driveEvidence = oldRpmRunning || oldPowerRunning
            // These stricter variants need samples newer than the stop and at most 1.2 s old.
            val offRunningEvidence = rpmAt > stoppedAt && now - rpmAt in 0L..1_200L && rpm > 300
            val offPowerRunning = !stoppedLightingPossible && powerAt > stoppedAt &&
                now - powerAt in 0L..1_200L && watts > 2
            // The sample that confirms a start must itself be timestamped at or after
            // startEvidenceNotBefore.
            if (starting && now >= startEvidenceNotBefore && driveEvidence &&
                (hasRpm && rpmAt >= startEvidenceNotBefore || hasPower && powerAt >= startEvidenceNotBefore)
            ) {
                displayOn = true
                intent = Intent.NONE
                intentUntil = 0L
                officialRunningAt = maxOf(officialRunningAt, now)
                holdUntil = maxOf(holdUntil, now + 800L)
                onHintAt = Long.MIN_VALUE / 2L
                onCandidateAt = 0L
                onCandidateCount = 0
                idleCandidateAt = 0L
            } else if (stopping) {
                val hardFresh = hardStoppedAt > explicitOffAt + 80L
                val zeroRpmFresh = lastZeroRpmAt > explicitOffAt + 120L
                // Only a zero-RPM sample taken after the off write defines the stop epoch.
                val stopMark = maxOf(hardStoppedAt, lastZeroRpmAt.takeIf { zeroRpmFresh } ?: (Long.MIN_VALUE / 2L))
                // Example: zero RPM at 10000 and an RPM sample at 10200 pass, since 10200 is after
                // 10160 and after stopMark + 100.
                val dualDriveAfterStop = zeroRpmFresh &&
                    now > lastZeroRpmAt + 160L &&
                    (offRunningEvidence && rpmAt > stopMark + 100L ||
                        offPowerRunning && powerAt > stopMark + 100L)
                val hintAfterStop = hardFresh && zeroRpmFresh && onHintAt > stopMark &&
                    now - onHintAt in 0L..1_500L
                // An external wake during a software off needs two running samples after the stop epoch.
                if (now >= softwareOffExternalOnBlockUntil && hintAfterStop && dualDriveAfterStop) {
                    // A gap over 1300 ms since the window began restarts the count.
                    if (onCandidateAt == 0L || now - onCandidateAt > 1_300L) { onCandidateAt = now; onCandidateCount = 0 }
                    onCandidateCount++
                    if (onCandidateCount >= 2) {
                        // The 5.2 s hold keeps idle samples from immediately turning a confirmed
                        // external wake back off.
                        displayOn = true; intent = Intent.NONE; intentUntil = 0L; officialRunningAt = now; holdUntil = maxOf(holdUntil, now + 5_200L)
                        softwareOffExternalOnBlockUntil = 0L; softwareOffStrongIntentUntil = 0L
                        onHintAt = Long.MIN_VALUE / 2L; onCandidateAt = 0L; onCandidateCount = 0
                    }
                }
            } else if (displayOn == null && driveEvidence) {
                // Unknown state: require simultaneous RPM and power, or two samples at least 0.9 s apart.
                if (onCandidateAt == 0L || now - onCandidateAt > 1_300L) { onCandidateAt = now; onCandidateCount = 0 }
                onCandidateCount++
                if (offRunningEvidence && offPowerRunning || onCandidateCount >= 2 && now - onCandidateAt >= 900L) {
                    displayOn = true
                    officialRunningAt = now
                    onCandidateAt = 0L
                    onCandidateCount = 0
                }
            } else if (displayOn == false && driveEvidence) {
                // Wake from a known off needs a settled stop, a fresh running hint and repeated samples.
                val lastStopEvidence = maxOf(stoppedAt, hardStoppedAt)
                // A display that was never stopped passes the 320 ms settle check.
                val settleOk = lastStopEvidence <= Long.MIN_VALUE / 4L || now - lastStopEvidence >= 320L
                val hintFresh = onHintAt > lastStopEvidence && now - onHintAt in 0L..1_500L
                val lowOutputEpochOk = !requireStoppedEpochForWake || (lastZeroRpmAt > stoppedAt && onHintAt > lastZeroRpmAt)
                if (settleOk && hintFresh && lowOutputEpochOk) {
                    if (onCandidateAt == 0L || now - onCandidateAt > 1_300L) { onCandidateAt = now; onCandidateCount = 0 }
                    onCandidateCount++
                    if (onCandidateCount >= 3 ||
                        (offRunningEvidence && offPowerRunning && rpmAt >= onHintAt && powerAt >= onHintAt && onCandidateCount >= 2)
                    ) {
                        displayOn = true; requireStoppedEpochForWake = false; intent = Intent.NONE; intentUntil = 0L; officialRunningAt = now; holdUntil = maxOf(holdUntil, now + 5_200L)
                        onHintAt = Long.MIN_VALUE / 2L; onCandidateAt = 0L; onCandidateCount = 0
                    }
                }
            }

            // Only a fresh, steady two-channel idle tuple lasting 0.9 s turns the display off.
            val onsetAt = if (stopping) explicitOffAt else stoppedAt
            val freshIdle = rpmAt > onsetAt && powerAt > onsetAt &&
                now - rpmAt in 0L..1_200L && now - powerAt in 0L..1_200L &&
                rpm <= 150 && watts <= 2
            val officialRunning = liveOutputFresh ||
                lastOfficialStatus in setOf(0, 1, 128, 129) && now - lastOfficialStatusAt in 0L..3_000L
            // During a stop, idle always applies; otherwise it needs a display not known off, no
            // pending start, no fresh running status, and the end of both hold and mode grace.
            val idleEligible = stopping ||
                (displayOn != false && !starting && !officialRunning && now >= maxOf(holdUntil, modeGraceUntil))
            if (idleEligible && freshIdle) {
                if (idleCandidateAt == 0L) idleCandidateAt = now
                // Example: idle first seen at 2000 turns the display off at the first idle sample
                // at or after 2900.
                if (now - idleCandidateAt >= 900L) {
                    if (!stopping && displayOn == true) externalOffGeneration++
                    requireStoppedEpochForWake = true
                    displayOn = false
                    stoppedAt = now
                    // During a software stop, hardStoppedAt and the intent are left for
                    // softwareOffConfirmed() and finishSoftwareOff().
                    if (!stopping) {
                        hardStoppedAt = now
                        intent = Intent.NONE
                        intentUntil = 0L
                    }
                    officialRunningAt = Long.MIN_VALUE / 2L
                    onHintAt = Long.MIN_VALUE / 2L
                    onCandidateAt = 0L
                    onCandidateCount = 0
                    idleCandidateAt = 0L
                }
            } else if (!freshIdle) idleCandidateAt = 0L
        }

        // After the strong software-off window, a pending off keeps an unconfirmed display off.
        if (intent == Intent.USER_OFF && now > softwareOffStrongIntentUntil &&
            displayOn != true) displayOn = false
        return displayOn
    }
}
