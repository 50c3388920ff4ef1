/*
 * Gates automatic power-on during a charging session. begin resets the session and records the
 * first known power state. mayStart lets the caller start only when the session began with power
 * off and every outside condition allows it. recordAttempt counts each try and spaces the retries.
 */
package com.b9x.controller.redmagic

/**
 * 充电开启策略状态机。
 *
 * 规则：只有会话开始时已确认电源处于关闭，且当前为充电控制方、主开关允许、未完全关机、
 * 无待处理请求、用户未接管时，才允许自动开启。最多尝试三次，每次尝试后间隔 4.5 秒才能重试；
 * 尝试被接受后记为 powerOwned。
 */
class RedMagicChargingPowerSession {
    var startedFromOff: Boolean = false
    var userTakeover: Boolean = false
    var powerOwned: Boolean = false
    var startAttempt: Int = 0
    var nextRetryAtMs: Long = 0L
    private var initialPowerCaptured: Boolean = false

    fun begin(powerOff: Boolean?) {
        userTakeover = false
        startedFromOff = false
        powerOwned = false
        startAttempt = 0
        nextRetryAtMs = 0L
        initialPowerCaptured = false
        captureInitialPower(powerOff)
    }

    /**
     * Only the first non-null state counts, so a later report of power on cannot clear
     * startedFromOff.
     */
    fun captureInitialPower(powerOff: Boolean?) {
        if (!initialPowerCaptured && powerOff != null) {
            initialPowerCaptured = true
            startedFromOff = powerOff
        }
    }

    fun mayStart(
        now: Long,
        chargingOwner: Boolean,
        master: Boolean,
        fullShutdown: Boolean,
        pending: Boolean,
    ): Boolean = chargingOwner &&
        master &&
        initialPowerCaptured &&
        startedFromOff &&
        !userTakeover &&
        !fullShutdown &&
        !pending &&
        now >= nextRetryAtMs &&
        startAttempt < 3

    /**
     * Every attempt counts, accepted or not, so after three attempts mayStart stays false until
     * begin is called again.
     */
    fun recordAttempt(now: Long, accepted: Boolean) {
        startAttempt += 1
        nextRetryAtMs = now + 4_500L
        if (accepted) powerOwned = true
    }
}
