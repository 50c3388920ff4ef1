/*
 * Keeps a process-wide runtime log: append turns each message into one timestamped line, keeps the
 * latest 400 in memory, publishes them through entries, and schedules a delayed rewrite of the
 * whole log file on a single daemon writer thread. The file fields are set only in init, and
 * setEnabled and recordBluetoothDiagnostics call it themselves. Shared state is guarded by lock.
 * diskGeneration is bumped by clear so that writes queued earlier can detect the clear and skip.
 * The last crash record is kept apart and is stored whether logging is on or off.
 */
package com.b9x.controller.data

import android.content.Context
import android.util.Log
import com.b9x.controller.service.Br52DisconnectDiagnostics
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 进程级运行日志。上层调用方只负责写入文本；是否启用、当前显示和落盘完全由本单例管理。
 */
object B9xRuntimeLog {
    private const val PREFS_NAME = "b9x_runtime_log_settings"
    private const val KEY_ENABLED = "enabled"
    private const val FILE_NAME = "b9x_runtime.log"
    private const val CRASH_FILE_NAME = "b9x_last_crash.log"
    private const val BLUETOOTH_FILE_NAME = "b9x_bluetooth_diagnostics.log"
    /**
     * Caps both the in-memory deque and the number of lines reloaded from the file; for example,
     * the 401st append drops the oldest line.
     */
    private const val MAX_LINES = 400

    private val lock = Any()
    private val lines = ArrayDeque<String>()
    private val _entries = MutableStateFlow<List<String>>(emptyList())
    val entries: StateFlow<List<String>> = _entries.asStateFlow()

    private val _enabled = MutableStateFlow(false)
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()
    private val _lastCrash = MutableStateFlow<String?>(null)
    val lastCrash: StateFlow<String?> = _lastCrash.asStateFlow()
    private val _bluetoothDiagnostics = MutableStateFlow("")
    val bluetoothDiagnostics: StateFlow<String> = _bluetoothDiagnostics.asStateFlow()
    /**
     * Incremented only by clear; a flush or diagnostics write captured under an older value writes
     * nothing.
     */
    private var diskGeneration = 0L
    private val disk: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "B9xLogWriter").apply { isDaemon = true }
    }
    /**
     * True while a flush is pending, so a burst of appends within the one-second delay produces a
     * single file write; guarded by lock.
     */
    private var flushScheduled = false

    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var file: File? = null
    @Volatile
    private var crashFile: File? = null
    @Volatile
    private var bluetoothFile: File? = null

    /**
     * SimpleDateFormat is not thread-safe, so every use synchronizes on the formatter itself
     * rather than on lock.
     */
    private val formatter = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())

    /** 初始化持久化存储并从偏好读取上次启用状态。重复调用安全。 */
    fun init(context: Context) {
        synchronized(lock) {
            // Only the first call sets up the files; later calls return at once, even when they
            // pass another context.
            if (appContext != null) return
            val applicationContext = context.applicationContext
            appContext = applicationContext
            file = File(applicationContext.filesDir, FILE_NAME)
            crashFile = File(applicationContext.filesDir, CRASH_FILE_NAME)
            bluetoothFile = File(applicationContext.filesDir, BLUETOOTH_FILE_NAME)
            // A missing, blank or unreadable crash file leaves lastCrash null instead of throwing.
            _lastCrash.value = runCatching {
                crashFile?.takeIf { it.exists() }?.readText()?.trim()?.takeIf { it.isNotEmpty() }
            }.getOrNull()
            val storedEnabled = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_ENABLED, false)
            _enabled.value = storedEnabled
            // The log file is read back only when the stored setting says logging is on.
            if (storedEnabled) loadExistingLocked()
        }
    }

    /** 唯一的启停入口；持久化与内存中的日志开关同时更新。 */
    fun setEnabled(context: Context, value: Boolean) {
        init(context)
        synchronized(lock) {
            appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                ?.edit()
                ?.putBoolean(KEY_ENABLED, value)
                ?.apply()
            // The preference is written before this early return, so it is stored even when the
            // in-memory value already matches.
            if (_enabled.value == value) return
            _enabled.value = value
            // Turning logging on with an empty buffer reloads from disk; turning it off keeps the
            // buffered lines, but append and text ignore them.
            if (value && lines.isEmpty()) loadExistingLocked()
        }
    }

    /** 追加一条日志。关闭时不记录也不保存。 */
    fun append(message: String) {
        // Checked here without the lock for a cheap exit, and again under the lock, because
        // setEnabled may switch logging off in between.
        if (!_enabled.value) return
        // For example, "a\nb " becomes "a b"; text past 320 characters is cut.
        val compact = message.replace('\n', ' ').trim().take(320)
        if (compact.isEmpty()) return
        val line = synchronized(formatter) {
            formatter.format(Date()) + "  " + compact
        }
        synchronized(lock) {
            if (!_enabled.value) return
            Log.i("BinghuanRuntime", compact)
            lines.addLast(line)
            while (lines.size > MAX_LINES) lines.removeFirst()
            _entries.value = lines.toList()
            scheduleDiskFlushLocked()
        }
    }

    /**
     * The caller must hold lock. After 1000 ms the task snapshots the buffer under lock and writes
     * it outside the lock. If clear ran in the meantime, the generation differs, so the stale task
     * writes nothing and schedules a new flush if lines have arrived since.
     */
    private fun scheduleDiskFlushLocked() {
        if (flushScheduled) return
        flushScheduled = true
        val generation = diskGeneration
        disk.schedule({
            val snapshot = synchronized(lock) {
                flushScheduled = false
                if (generation != diskGeneration) {
                    if (lines.isNotEmpty()) scheduleDiskFlushLocked()
                    return@schedule
                }
                lines.joinToString(separator = "\n", postfix = "\n")
            }
            // Rewrites the whole file rather than appending, so the file mirrors the at most 400
            // buffered lines; write errors are ignored.
            runCatching { file?.writeText(snapshot) }
        }, 1000, TimeUnit.MILLISECONDS)
    }

    /** 保存最近一次未处理崩溃。无论运行日志是否开启，下一次启动都能读取它。 */
    fun recordCrash(thread: Thread, throwable: Throwable) {
        val timestamp = synchronized(formatter) { formatter.format(Date()) }
        // If rendering the stack trace fails, the record falls back to the class name and message;
        // either way it is cut to 24,000 characters.
        val stack = runCatching { throwable.stackTraceToString() }
            .getOrElse { "${throwable.javaClass.name}: ${throwable.message ?: ""}" }
            .take(24_000)
        val record = "$timestamp  CRASH thread=${thread.name}\n$stack"
        synchronized(lock) {
            _lastCrash.value = record
            // Written on the calling thread rather than queued on the writer; before init,
            // crashFile is null and nothing is written.
            runCatching { crashFile?.writeText(record) }
        }
    }

    /**
     * The Result holds delete's outcome, null when crashFile was never set, or the caught
     * exception.
     */
    fun clearLastCrash(): Result<Boolean?> = synchronized(lock) {
        _lastCrash.value = null
        runCatching { crashFile?.delete() }
    }

    /** 清空当前内存与持久化文件。 */
    fun clear() {
        synchronized(lock) {
            lines.clear()
            _entries.value = emptyList()
            // Bumping the generation cancels pending flushes and makes previously issued
            // diagnostic tokens stale.
            diskGeneration++
            _bluetoothDiagnostics.value = ""
            Br52DisconnectDiagnostics.reset()
            disk.execute { runCatching { file?.delete(); bluetoothFile?.delete() } }
        }
    }

    /** 读取当前的日志一代，供异步诊断防止清空后旧任务重新写盘。 */
    fun diagnosticToken(): Long = synchronized(lock) { diskGeneration }

    /** 保存一份蓝牙诊断快照；日志关闭或 token 已过期时不保存。 */
    fun recordBluetoothDiagnostics(context: Context, message: String, token: Long = diagnosticToken()): Boolean {
        init(context)
        synchronized(lock) {
            // Returns false when logging is off or clear has run since the token was taken.
            if (!_enabled.value || token != diskGeneration) return false
            val snapshot = message.take(60_000)
            _bluetoothDiagnostics.value = snapshot
            // Checked again on the writer thread, because clearing or disabling may happen between
            // queueing and running.
            disk.execute {
                synchronized(lock) {
                    if (_enabled.value && token == diskGeneration) runCatching { bluetoothFile?.writeText(snapshot) }
                }
            }
        }
        return true
    }

    fun text(): String = synchronized(lock) {
        // Returns a placeholder when logging is off; otherwise it returns the lines, plus the
        // diagnostics snapshot under a heading if one exists.
        if (!_enabled.value) return@synchronized "运行日志已关闭"
        val logText = if (lines.isEmpty()) "暂无运行日志" else lines.joinToString("\n")
        val diagnostics = _bluetoothDiagnostics.value
        if (diagnostics.isBlank()) logText else "$logText\n\n—— 蓝牙系统诊断快照 ——\n$diagnostics"
    }

    /**
     * The caller must hold lock. Keeps the file's last 400 lines and rewrites the file when it
     * held more; a read error leaves the buffer empty or partly filled.
     */
    private fun loadExistingLocked() {
        lines.clear()
        runCatching {
            val existing = file?.takeIf { it.exists() }?.readLines().orEmpty()
            existing.takeLast(MAX_LINES).forEach(lines::addLast)
            if (existing.size > MAX_LINES) file?.writeText(lines.joinToString(separator = "\n", postfix = "\n"))
        }
        _entries.value = lines.toList()
        _bluetoothDiagnostics.value = runCatching { bluetoothFile?.takeIf { it.isFile }?.readText()?.take(60_000) }.getOrNull().orEmpty()
    }
}
