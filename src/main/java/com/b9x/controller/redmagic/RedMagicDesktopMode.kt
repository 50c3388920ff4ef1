/*
 * Decides whether a controller channel and firmware revision support a desktop-mode toggle, builds
 * its write command, and tracks bringing a device to the wanted state. Store keeps the wanted
 * value per normalized MAC address in private shared preferences. Sync holds the wanted value and
 * a Phase for one address and session. Callers call enter on connect, take to get a Ticket to
 * send, and finish with its result; request changes the wanted value and release detaches the
 * address. A revision counter bumped on each change lets finish detect results that are stale.
 */
package com.b9x.controller.redmagic

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

object RedMagicDesktopMode {
    enum class Phase { UNSPECIFIED, PENDING, SENDING, WRITTEN, FAILED, UNKNOWN }

    data class UiState(
        val desired: Boolean? = null,
        val phase: Phase = Phase.UNSPECIFIED,
        val supported: Boolean = false,
        val active: Boolean = false,
    )

    /**
     * Spaces are stripped and case ignored before matching, so "v8.5.2 (R3)" passes: an optional
     * V, 8.5.1 to 8.5.3, then an optional R3 suffix, bare or in ASCII or full-width parentheses.
     */
    private val supportedRevision = Regex(
        pattern = """^(?:V)?8\.5\.[123](?:R3|\(R3(?:版)?\)|（R3(?:版)?）)?$""",
        options = setOf(RegexOption.IGNORE_CASE),
    )

    /**
     * Only the third byte depends on enabled.
     */
    fun command(enabled: Boolean): ByteArray =
        byteArrayOf(0xF0.toByte(), 0x10, if (enabled) 0x01 else 0x00, 0x00)

    fun isCommand(value: ByteArray): Boolean = RedMagicPowerWritePolicy.isDesktopModeCommand(value)

    /**
     * Both checks must pass, so a null channel or revision yields false.
     */
    fun isSupported(channel: String?, revision: String?): Boolean =
        channel?.lowercase(Locale.US) in setOf(
            "redmagic_8_pro",
            "redmagic_8_pro_black",
            "redmagic_8_pro_white",
            "rm_magcooler_8pro",
        ) && revision?.trim()?.replace(" ", "")?.matches(supportedRevision) == true

    /**
     * Shared by every Sync, so ticket tokens never repeat in the process and finish can reject
     * results from older tickets.
     */
    private val tokens = AtomicLong()

    class Store(context: Context) {
        private val preferences =
            context.applicationContext.getSharedPreferences("redmagic_desktop_mode", Context.MODE_PRIVATE)

        // Only well-formed MAC addresses get a preference key.
        private fun key(address: String?): String? {
            val normalized = address?.trim()?.uppercase(Locale.US)
            if (normalized?.matches(Regex("""[0-9A-F]{2}(?::[0-9A-F]{2}){5}""")) != true) return null
            return "desired_$normalized"
        }

        // Null means either a malformed address or nothing stored yet.
        fun desired(address: String?): Boolean? = key(address)?.let { address ->
            if (preferences.contains(address)) preferences.getBoolean(address, false) else null
        }

        // commit writes synchronously; false means a malformed address or a failed write.
        fun request(address: String, enabled: Boolean): Boolean =
            key(address)?.let { preferences.edit().putBoolean(it, enabled).commit() } ?: false
    }

    /**
     * Snapshot taken when a write starts; finish compares it with the current state.
     */
    data class Ticket(
        val token: Long,
        val address: String,
        val session: Long,
        val revision: Long,
        val enabled: Boolean,
    )

    class Sync {
        private var address: String? = null
        private var session = 0L
        private var revision = 0L
        private var flight: Ticket? = null
        private var attempts = 0
        private var retryAt = 0L
        private var blocked = false

        var desired: Boolean? = null
            private set
        var phase: Phase = Phase.UNSPECIFIED
            private set

        /**
         * A repeat call with the same non-null address and session keeps in-flight state; any
         * other call resets retries and unblocks.
         */
        fun enter(address: String?, session: Long, desired: Boolean?) {
            val normalized = address?.trim()?.uppercase(Locale.US)?.takeIf { it.isNotEmpty() }
            if (this.address == normalized && this.session == session && normalized != null) return
            this.address = normalized
            this.session = session
            this.desired = desired
            revision++
            flight = null
            attempts = 0
            retryAt = 0L
            blocked = false
            phase = if (desired == null) Phase.UNSPECIFIED else Phase.PENDING
        }

        /**
         * An open flight and a block are kept, so phase reports SENDING or UNKNOWN instead of
         * PENDING.
         */
        fun request(enabled: Boolean) {
            desired = enabled
            revision++
            attempts = 0
            retryAt = 0L
            phase = when {
                blocked -> Phase.UNKNOWN
                flight != null -> Phase.SENDING
                else -> Phase.PENDING
            }
        }

        /**
         * desired survives, so a later enter can restore it.
         */
        fun release() {
            address = null
            flight = null
            revision++
            attempts = 0
            retryAt = 0L
            blocked = false
            phase = if (desired == null) Phase.UNSPECIFIED else Phase.PENDING
        }

        /**
         * Hands out at most one ticket at a time, only in PENDING and after retryAt.
         */
        fun take(nowMs: Long): Ticket? {
            val target = address ?: return null
            val requested = desired ?: return null
            if (blocked || flight != null || phase != Phase.PENDING || nowMs < retryAt) return null
            val ticket = Ticket(tokens.incrementAndGet(), target, session, revision, requested)
            flight = ticket
            attempts++
            phase = Phase.SENDING
            return ticket
        }

        fun finish(
            token: Long,
            enabled: Boolean,
            success: Boolean,
            nowMs: Long,
            ambiguous: Boolean = false,
        ): Boolean {
            // Mismatched results return false and leave the flight open.
            val finished = flight ?: return false
            if (finished.token != token ||
                finished.enabled != enabled ||
                finished.session != session ||
                finished.address != address
            ) {
                return false
            }
            flight = null
            // An ambiguous result blocks further writes until the session changes.
            if (ambiguous) {
                blocked = true
                phase = Phase.UNKNOWN
                return true
            }
            // The wanted value changed mid-flight, so this result is ignored and a fresh send
            // starts with a new retry count.
            if (finished.revision != revision) {
                attempts = 0
                retryAt = 0L
                phase = Phase.PENDING
                return true
            }
            // attempts grows in take, so after the third failed send attempts is 3 and the phase
            // becomes FAILED.
            phase = when {
                success -> Phase.WRITTEN
                attempts < 3 -> Phase.PENDING
                else -> Phase.FAILED
            }
            // A failure waits 350 ms, e.g. nowMs 1000 lets take resend from 1350.
            retryAt = if (success) 0L else nowMs + 350L
            return true
        }

        /**
         * True only when enabling was the wanted state and it was written.
         */
        val applied: Boolean get() = desired == true && phase == Phase.WRITTEN
    }
}
