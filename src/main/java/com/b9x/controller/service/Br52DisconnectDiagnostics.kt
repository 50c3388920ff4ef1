/*
 * Records one Bluetooth disconnect diagnostic per accepted trigger. A gate weighs SDK level,
 * status, both ages, the current elapsed time and the runtime-log switch to decide whether to
 * capture. An accepted capture joins build and device facts with the caller's evidence and, only
 * when the Shizuku shell is ready, read-only logcat and bluetooth_manager snapshots. The text is
 * stored through B9xRuntimeLog under a token fetched before the shell reads. A busy flag makes
 * concurrent calls return at once instead of waiting.
 */
package com.b9x.controller.service

import android.content.Context
import android.os.Build
import android.os.SystemClock
import com.b9x.controller.BuildConfig
import com.b9x.controller.blacksharklegacy.Br52DiagnosticGate
import com.b9x.controller.data.B9xRuntimeLog
import java.util.concurrent.atomic.AtomicBoolean

internal object Br52DisconnectDiagnostics {
    private val gate = Br52DiagnosticGate()
    /**
     * Set by compareAndSet so only one capture runs at a time; cleared in finally even when the
     * gate rejects or a shell call throws.
     */
    private val busy = AtomicBoolean(false)

    fun reset() = gate.reset()

    fun capture(
        context: Context,
        status: Int,
        ageMs: Long,
        rxAgeMs: Long,
        evidence: String,
    ) {
        if (!busy.compareAndSet(false, true)) return
        try {
            if (!gate.acquire(
                    sdk = Build.VERSION.SDK_INT,
                    status = status,
                    ageMs = ageMs,
                    rxAgeMs = rxAgeMs,
                    now = SystemClock.elapsedRealtime(),
                    enabled = B9xRuntimeLog.enabled.value,
                )
            ) return
            // Taken before the two shell reads, which together may block for up to about six
            // seconds.
            val sessionToken = B9xRuntimeLog.diagnosticToken()
            val facts = buildString {
                appendLine("BR52 断联诊断 · ${BuildConfig.VERSION_NAME} / ${BuildConfig.VERSION_CODE}")
                appendLine("sdk=${Build.VERSION.SDK_INT} manufacturer=${Build.MANUFACTURER} model=${Build.MODEL}")
                append(evidence)
            }
            // Without a ready shell no system log is read and a fixed message is stored instead;
            // nothing here requests permission.
            val snapshot = if (!B9xShizukuManager.isReady()) {
                "未读取系统日志：独立激活／Shizuku 当前未就绪。没有自动申请权限或启动激活。"
            } else {
                // Takes the last 4000 lines of all buffers, keeps Bluetooth stack tags, drops
                // BinghuanRuntime lines and keeps the final 160, with a 3000 ms limit.
                val logcat = B9xShizukuManager.executeShellForOutput(
                    "logcat -d -b all -v threadtime -t 4000 | grep -Ei 'BluetoothGatt|GattService|bt_stack|bt_gatt|bt_bta|bt_l2cap|bt_btm|gatt_rsp_timeout|indication_confirmation|attp_|btu_task' | grep -v BinghuanRuntime | tail -n 160",
                    3000,
                )
                // A null result from either read is stored as a failure note; takeLast caps the
                // texts at 30000 and 20000 characters.
                val service = B9xShizukuManager.executeShellForOutput(
                    "dumpsys bluetooth_manager | tail -n 120",
                    3000,
                )
                "系统蓝牙日志（只读快照）\n${logcat?.takeLast(30000) ?: "读取失败或超时"}\n蓝牙服务状态（只读快照）\n${service?.takeLast(20000) ?: "读取失败或超时"}"
            }
            // The confirmation line is appended only when the store call reports success.
            if (B9xRuntimeLog.recordBluetoothDiagnostics(context, "$facts\n$snapshot", sessionToken)) {
                B9xRuntimeLog.append("BR52 断联诊断已保存；复制日志会包含快照，不受 400 条滚动记录淘汰影响")
            }
        } finally {
            busy.set(false)
        }
    }
}
