/*
 * Tracks one post-flash version check for a single device address. `prepare` records the target
 * and the normalized expected version, and `transferred` arms the check only after a successful
 * transfer to that address. `requestFreshRead` rations version reads, and `accept`, `timeout` or
 * `manual` then produce one `Notice` and disarm.
 */
package com.b9x.controller.redmagic

import java.util.Locale

class RedMagicPostFlashVerification {
    enum class Kind {
        VERSION_MATCH,
        VERSION_MISMATCH,
        MANUAL_CHECK
    }
    data class Notice(
        val kind: Kind,
        val expected: String?,
        val reported: String?,
        val reason: String = ""
    ) {
        val title: String
            get() = when (kind) {
                Kind.VERSION_MATCH -> "刷写后版本核对"
                Kind.VERSION_MISMATCH -> "固件版本与所选版本不一致"
                Kind.MANUAL_CHECK -> "请自行检查固件版本"
            }
        val message: String
            get() = when (kind) {
                Kind.VERSION_MATCH ->
                    "已静默重连，设备回报：${reported.orEmpty()}。版本号与所选固件一致。" +
                        "版本号相同不代表固件内容完全相同，请自行检查功能是否正常。"
                Kind.VERSION_MISMATCH ->
                    "已静默重连，但设备回报：${reported.orEmpty()}，所选固件版本：${expected.orEmpty()}。" +
                        "请重新连接后检查固件版本，不要仅凭传输完成判断刷写成功。"
                Kind.MANUAL_CHECK ->
                    "刷写传输已结束。$reason" +
                        (if (reported != null) "设备当前回报：$reported。" else "") +
                        "请重新连接后检查固件版本。"
            }
    }
    /**
     * Set only by `transferred`. It is cleared whenever a `Notice` is returned, so each armed
     * check yields at most one notice.
     */
    var active = false
        private set
    private var target: String? = null
    private var expected: String? = null
    private var readDeadline = 0L
    private var nextRead = 0L
    private var requested = 0
    fun prepare(address: String, revision: String?) {
        cancel()
        target = address
        expected = normalize(revision)
    }
    fun transferred(address: String, successfulTransfer: Boolean) {
        // Address comparison ignores case. A null target never matches, so calling this before
        // `prepare` leaves the check disarmed.
        active = successfulTransfer && target.equals(address, true)
    }
    fun requestFreshRead(address: String?, now: Long): Boolean {
        // Allows at most three reads, spaced at least 3 s apart. Example: a first call at now=1000
        // sets the deadline to 13000 and the next permitted read to 4000.
        if (!active || !target.equals(address, true) || requested >= 3 || now < nextRead) {
            return false
        }
        if (readDeadline == 0L) {
            readDeadline = now + 12_000L
        }
        requested++
        nextRead = now + 3_000L
        return true
    }
    fun accept(address: String?, revision: String?, fromNotification: Boolean): Notice? {
        // Only non-notification replies after a requested read count. An unparseable revision
        // returns null and keeps the check armed.
        if (!active || requested == 0 || fromNotification || !target.equals(address, true)) return null
        val reported = normalize(revision) ?: return null
        val expectedCopy = expected
        val kind = when {
            expectedCopy == null -> Kind.MANUAL_CHECK
            reported == expectedCopy -> Kind.VERSION_MATCH
            else -> Kind.VERSION_MISMATCH
        }
        // The notice carries the raw reported revision, not the normalized one.
        val result = Notice(kind, expectedCopy, revision, if (expectedCopy == null) "所选文件没有可靠的目标版本信息。" else "")
        active = false
        return result
    }
    fun timeout(now: Long): Notice? {
        val deadline = readDeadline
        // A zero deadline means no read was ever requested, so the timeout cannot fire before the
        // first request.
        return if (active && deadline != 0L && now >= deadline) {
            manual("连接已恢复，但未能读取可靠的固件版本。")
        } else {
            null
        }
    }
    fun manual(reason: String): Notice? {
        if (!active) return null
        active = false
        return Notice(Kind.MANUAL_CHECK, expected, null, reason)
    }
    fun cancel() {
        active = false
        target = null
        expected = null
        readDeadline = 0L
        requested = 0
        nextRead = 0L
    }
    companion object {
        // Accepts versions like "v1.2.3" or "1.2.3R4"; returns the upper-cased form without the "V" prefix.
        fun normalize(value: String?): String? {
            // Example: "1.2" fails the pattern and yields null.
            val clean = value?.trim()?.uppercase(Locale.ROOT)?.removePrefix("V")
            return clean?.takeIf { it matches Regex("[0-9]+\\.[0-9]+\\.[0-9]+(?:R[0-9]+)?") }
        }
    }
}
