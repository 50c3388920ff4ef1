/*
 * Tracks a bounded reconnect window for one address after a flash. prepare() records the target,
 * and completed() arms the window only for a DONE: or TRANSFERRED: result. While the window is
 * armed, silent() holds off status updates and takeAttempt() hands out at most four spaced
 * attempts within a 120 second deadline. cancel() clears all of this state.
 */
package com.b9x.controller.redmagic

import com.b9x.controller.b9x.model.CoolerDeviceCatalog
import java.util.Locale

/** APK-local bounded recovery after a successful RedMagic flash. */
class RedMagicPostFlashReconnect {
    var address: String? = null
        private set
    private var deviceId: String? = null
    var active = false
        private set
    var attempts = 0
        private set
    private var deadline = 0L
    private var nextAt = 0L

    fun prepare(target: String, selectedId: String?) {
        cancel()
        this.address = target.uppercase(Locale.ROOT)
        this.deviceId = selectedId
    }

    fun matches(target: String?, selectedId: String?, channel: String): Boolean =
        this.address?.equals(target, true) == true &&
            selectedId == deviceId &&
            CoolerDeviceCatalog.baseChannel(channel) == "redmagic_8_pro"

    /**
     * This returns false without arming when prepare() was not called for this address, because
     * address is still null.
     */
    fun completed(target: String, result: String, now: Long): Boolean {
        if (!this.address.equals(target, true)) return false
        if (!result.startsWith("DONE:") && !result.startsWith("TRANSFERRED:")) return false
        active = true
        attempts = 0
        deadline = now + 120_000L
        nextAt = now + 3_000L
        return true
    }

    fun expired(now: Long): Boolean = active && now >= deadline

    /** True while expected bootloader BLE turbulence must not replace the OTA status. */
    fun silent(target: String?): Boolean = active && this.address.equals(target, true)

    /**
     * If completed() ran at t=0, the first attempt is allowed from 3000. The next attempts follow
     * at 8000, 16000 and 28000. After that, exhausted() turns true at 48000.
     */
    fun takeAttempt(now: Long): Boolean {
        if (!active || expired(now) || now < nextAt || attempts >= 4) return false
        val delays = longArrayOf(5_000, 8_000, 12_000, 20_000)
        nextAt = now + delays[attempts]
        attempts++
        return true
    }

    fun exhausted(now: Long): Boolean = active && attempts >= 4 && now >= nextAt

    fun cancel() {
        active = false
        address = null
        deviceId = null
        attempts = 0
        deadline = 0L
        nextAt = 0L
    }
}
