/*
 * Runs shell commands and switches the XMSF package's networking permission through a Shizuku
 * binder. When the independent activation path reports ready, shell commands go through it instead
 * of Shizuku. Binder liveness lives in volatile fields that both the Shizuku listeners and the
 * isRunning ping update. A receipt with a new binder identity bumps binderGeneration and clears
 * hookedServiceCache, and binder death clears the cache too, so cached service proxies are not
 * reused across binders. setXmsfNetworkingEnabled tries reflective firewall calls on proxies from
 * hookedService, then falls back to cmd connectivity commands run by executeShellForOutput.
 */
package com.b9x.controller.service

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import com.b9x.controller.activation.B9xIndependentActivation
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuBinderWrapper
import rikka.shizuku.SystemServiceHelper

/**
 * B9x Shizuku管理器
 *
 * 通过Shizuku执行shell命令，并切换 XMSF 上网权限。
 */
object B9xShizukuManager {

    private const val APPLICATION_ID = "com.magcooler.binghuan.x"
    private const val TAG = "B9xShizuku"
    private const val XMSF_PACKAGE = "com.xiaomi.xmsf"
    private const val SHIZUKU_PACKAGE = "moe.shizuku.privileged.api"
    /**
     * Length of the window after listener registration or binder death during which
     * isWaitingForBinder still reports that a binder may arrive.
     */
    private const val BINDER_SETTLE_GRACE_MS = 2_200L
    private const val OEM_DENY_CHAIN = "oem_deny"
    /**
     * One reflective route to a firewall: the stub class whose asInterface builds the proxy, and
     * the system service name whose binder it wraps.
     */
    private data class FirewallBackend(
        val label: String,
        val stubClassName: String,
        val serviceName: String
    )
    /**
     * A proxy tagged with the binderGeneration current when it was built; hookedService discards
     * it once the generation has moved on.
     */
    private data class CachedHookedService(
        val binderGeneration: Long,
        val service: Any
    )

    /**
     * Together with observedBinder and observedServiceUid, decides whether a later receipt is a
     * real identity change or a repeat.
     */
    @Volatile private var binderAvailable = false
    /**
     * Incremented only when notifyBinderReceived sees a new binder identity; it starts at 0, so
     * the first receipt makes it 1.
     */
    private val binderGeneration = AtomicLong(0L)
    @Volatile private var observedBinder: IBinder? = null
    /**
     * Int.MIN_VALUE means no known uid, and is also stored when getUid throws.
     */
    @Volatile private var observedServiceUid = Int.MIN_VALUE
    /**
     * Stays zero until ensureLifecycleTracking wins its compareAndSet; isWaitingForBinder treats
     * zero as tracking never started.
     */
    @Volatile private var lifecycleRegisteredAtMs = 0L
    @Volatile private var lastBinderReceivedAtMs = 0L
    @Volatile private var lastBinderDeadAtMs = 0L
    private val lifecycleTrackingRegistered = AtomicBoolean(false)
    /**
     * Held in fields so the same listener instances can be removed if registration fails part way.
     */
    private val processBinderReceivedListener = Shizuku.OnBinderReceivedListener {
        notifyBinderReceived("process")
    }
    private val processBinderDeadListener = Shizuku.OnBinderDeadListener {
        notifyBinderDead("process")
    }
    /**
     * Keyed by stub class name, so each backend holds at most one cached proxy.
     */
    private val hookedServiceCache = ConcurrentHashMap<String, CachedHookedService>()
    /**
     * Two daemon threads, so the stdout and stderr readers of one bounded command can run
     * together; being daemons, they do not keep the process alive.
     */
    private val thermalOutputExecutor = Executors.newFixedThreadPool(2) { task ->
        Thread(task, "B9xThermalProbe").apply { isDaemon = true }
    }
    /**
     * setXmsfNetworkingByFirewall tries these in list order, connectivity first and
     * network_management second.
     */
    private val firewallBackends = listOf(
        FirewallBackend(
            label = "Connectivity",
            stubClassName = "android.net.IConnectivityManager\$Stub",
            serviceName = Context.CONNECTIVITY_SERVICE
        ),
        FirewallBackend(
            label = "NetworkManagement",
            stubClassName = "android.os.INetworkManagementService\$Stub",
            serviceName = "network_management"
        )
    )

    /**
     * 注册进程级 Shizuku binder 生命周期监听。重复调用是安全的；
     * 注册失败时撤销已添加的监听，下次调用会重试。
     */
    fun ensureLifecycleTracking() {
        // Sui init is attempted on every call, outside the once-only guard below.
        initSuiIfPresent()
        if (lifecycleTrackingRegistered.compareAndSet(false, true)) {
            // Stamped before the listeners are added, so the grace window is measured from
            // registration.
            lifecycleRegisteredAtMs = SystemClock.elapsedRealtime()
            runCatching {
                Shizuku.addBinderReceivedListenerSticky(processBinderReceivedListener)
                Shizuku.addBinderDeadListener(processBinderDeadListener)
            }.onFailure { error ->
                Log.w(TAG, "process binder lifecycle listener registration failed", error)
                // Each removal runs separately, since either add may be the one that threw.
                runCatching { Shizuku.removeBinderReceivedListener(processBinderReceivedListener) }
                runCatching { Shizuku.removeBinderDeadListener(processBinderDeadListener) }
                lifecycleTrackingRegistered.set(false)
            }
        }
    }

    fun notifyBinderReceived(source: String = "external") {
        val now = SystemClock.elapsedRealtime()
        // 先取当前 binder 身份，仅在身份变化时清缓存并递增 generation。
        val safeBinder = runCatching { Shizuku.getBinder() }.getOrNull()
        val safeUid = runCatching { Shizuku.getUid() }.getOrDefault(Int.MIN_VALUE)
        // Example: a second receipt with the same binder object and uid while already available
        // gives identityChanged false, so the generation and cache stay as they are. A null binder
        // always counts as a change.
        val identityChanged = !(
            binderAvailable &&
                safeBinder != null &&
                safeBinder === observedBinder &&
                safeUid == observedServiceUid
            )

        // Fields are written even when nothing changed, so lastBinderReceivedAtMs always holds the
        // latest receipt.
        binderAvailable = true
        observedBinder = safeBinder
        observedServiceUid = safeUid
        lastBinderReceivedAtMs = now
        if (identityChanged) {
            // The generation is bumped while the reason string is built, before the cache is
            // emptied.
            clearHookedServiceCache("binder received source=$source generation=${binderGeneration.incrementAndGet()} uid=$safeUid")
            // The replay request goes out only on an identity change, never on repeated
            // notifications for the same binder.
            B9xConnectionService.requestInProcessSuperIslandReplay(
                "Shizuku Binder恢复",
                90L,
            )
        }
    }

    fun notifyBinderDead(source: String = "external") {
        // Captured before the reset so the clear condition sees the prior state.
        val wasAvailable = binderAvailable
        binderAvailable = false
        observedBinder = null
        observedServiceUid = Int.MIN_VALUE
        lastBinderDeadAtMs = SystemClock.elapsedRealtime()
        // 只有“从存活转失活”或仍有缓存时才清理死代理。
        if (wasAvailable || hookedServiceCache.isNotEmpty()) {
            clearHookedServiceCache("binder dead source=$source")
        }
    }

    private fun clearHookedServiceCache(reason: String) {
        // The count is read only for the log; an empty cache logs nothing.
        val cachedCount = hookedServiceCache.size
        hookedServiceCache.clear()
        if (cachedCount > 0) {
            Log.i(TAG, "cleared $cachedCount stale Shizuku service proxies: $reason")
        }
    }

    /** Binder 未运行，但仍处于监听注册或 binder 死亡后的恢复宽限期内。 */
    fun isWaitingForBinder(): Boolean {
        ensureLifecycleTracking()
        if (isRunning()) return false
        val now = SystemClock.elapsedRealtime()
        // Example: registration at 10_000 ms and death at 15_000 ms give 15_000. At now 16_000 the
        // 1_000 ms gap is under 2_200, so the result is true; at 17_500 it is false.
        val lastLifecycleEventMs = maxOf(lifecycleRegisteredAtMs, lastBinderDeadAtMs)
        return lastLifecycleEventMs > 0L &&
            now - lastLifecycleEventMs < BINDER_SETTLE_GRACE_MS
    }

    // ==================== 状态检查 ====================

    fun isInstalled(context: Context): Boolean {
        return runCatching {
            // A missing package makes getPackageInfo throw, which runCatching turns into false.
            context.packageManager.getPackageInfo(SHIZUKU_PACKAGE, 0)
            true
        }.getOrDefault(false)
    }

    fun isRunning(): Boolean {
        ensureLifecycleTracking()
        // A ping that throws counts as not alive.
        val alive = runCatching { Shizuku.pingBinder() }.getOrDefault(false)
        val currentBinder = if (alive) runCatching { Shizuku.getBinder() }.getOrNull() else null
        val currentUid = if (alive) runCatching { Shizuku.getUid() }.getOrDefault(Int.MIN_VALUE) else Int.MIN_VALUE
        // Keeps tracked state in step with the ping. A live binder whose object or uid differs
        // from the observed ones is handled as a receipt, and a failed ping while marked available
        // is handled as a death. Stale proxies are therefore dropped even when no listener
        // callback arrives.
        if (alive && (
                !binderAvailable ||
                    currentBinder !== observedBinder ||
                    currentUid != observedServiceUid
                )
        ) {
            notifyBinderReceived("ping")
        } else if (!alive && binderAvailable) {
            notifyBinderDead("ping")
        }
        return alive
    }

    fun hasPermission(): Boolean {
        ensureLifecycleTracking()
        // The ping comes first so checkSelfPermission is not called on a dead binder; any throw
        // yields false.
        if (!runCatching { Shizuku.pingBinder() }.getOrDefault(false)) return false
        return runCatching { Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED }
            .getOrDefault(false)
    }

    /**
     * Independent activation short-circuits the check, so when it is ready no Shizuku ping
     * happens.
     */
    fun isReady(): Boolean = B9xIndependentActivation.isReady() || (isRunning() && hasPermission())

    /** 若运行环境安装了 Sui，主动触发一次初始化；未安装时仅记录调试日志。 */
    private fun initSuiIfPresent() {
        runCatching {
            // Looked up reflectively so the class need not be present; a missing class ends up in
            // onFailure as a debug log.
            val sui = Class.forName("rikka.sui.Sui")
            sui.getMethod("init", String::class.java).invoke(null, APPLICATION_ID)
        }.onFailure { error ->
            Log.d(TAG, "Sui init skipped: ${error.message}")
        }
    }

    /**
     * 请求Shizuku权限
     */
    fun requestPermission(activity: Activity, requestCode: Int): Boolean {
        // A false return means no request was made: the binder is down, permission is already
        // held, or the request threw. The user's answer is not reported through this return value.
        if (!isRunning()) return false
        if (hasPermission()) return false // 已有权限
        return runCatching {
            Shizuku.requestPermission(requestCode)
            true
        }.getOrDefault(false)
    }

    // ==================== Shell命令执行 ====================

    /**
     * 执行shell命令
     * @param command shell命令字符串
     * @return 是否成功
     */
    fun executeShell(command: String): Boolean {
        // Any non-null output, including an empty string, counts as success.
        return executeShellForOutput(command) != null
    }

    fun executeShellForOutput(command: String, timeoutMs: Long = 0L): String? {
        // Independent activation takes precedence and receives the timeout unchanged; Shizuku is
        // used only when it is not ready.
        if (B9xIndependentActivation.isReady()) {
            return B9xIndependentActivation.execute(command, timeoutMs)
        }
        if (!isReady()) return null
        return runCatching {
            // newProcess 为 Shizuku 私有 API，仅反射调用；
            // 不可用时 invoke 抛异常由外层 runCatching 捕获返回 null。
            val method = Shizuku::class.java.getDeclaredMethod(
                "newProcess",
                Array<String>::class.java, Array<String>::class.java, String::class.java,
            )
            method.isAccessible = true
            // Running through sh -c lets the command string use shell syntax; null is passed for
            // the environment and working-directory arguments.
            val process = method.invoke(null, arrayOf("sh", "-c", command), null, null) as Process
            // A positive timeoutMs selects the bounded reader; zero or a negative value waits
            // without limit.
            if (timeoutMs > 0L) {
                readBoundedProcessOutput(process, timeoutMs)
            } else {
                try {
                    // stderr is drained on a pool thread while stdout is read here, so a child
                    // that fills its stderr pipe cannot stall the stdout read.
                    val stderrTask = thermalOutputExecutor.submit(Callable {
                        runCatching {
                            process.errorStream.bufferedReader().use { it.readText() }
                        }.getOrDefault("")
                    })
                    val stdout = runCatching {
                        process.inputStream.bufferedReader().use { it.readText() }
                    }.getOrDefault("")
                    // Waits for the stderr reader only after stdout has reached end of stream; a
                    // failed reader yields empty text.
                    val stderr = runCatching { stderrTask.get() }.getOrDefault("")
                    val code = process.waitFor()
                    // A non-zero exit returns null even when stdout had content; only the first
                    // 160 characters of stderr are logged.
                    if (code != 0) {
                        Log.w(TAG, "shell exit=$code command=$command stderr=${stderr.take(160)}")
                        null
                    } else stdout
                } finally {
                    // Runs on success too, so the process is always destroyed and both streams are
                    // closed.
                    runCatching { process.destroy() }
                    runCatching { process.inputStream.close() }
                    runCatching { process.errorStream.close() }
                }
            }
        }
            .onFailure { Log.w(TAG, "shell failed: $command", it) }
            .getOrNull()
    }

    /**
     * 读取任务与等待时间共享同一上限；超时或异常时返回 null。
     * finally 中始终销毁进程并关闭流。
     */
    private fun readBoundedProcessOutput(process: Process, timeoutMs: Long): String? {
        val outputExecutor = thermalOutputExecutor
        val stdoutTask = outputExecutor.submit(Callable {
            process.inputStream.bufferedReader().use { it.readText() }
        })
        val stderrTask = outputExecutor.submit(Callable {
            process.errorStream.bufferedReader().use { it.readText() }
        })
        return try {
            // The timeout bounds the stdout read, and the exit then gets at most 100 ms more.
            // Example: timeoutMs 500 lets the call run about 600 ms before destroy.
            val stdout = stdoutTask.get(timeoutMs, TimeUnit.MILLISECONDS)
            // Because of &&, exitValue is read only after waitFor returned true, so it is never
            // asked of a running process.
            val completed = process.waitFor(100, TimeUnit.MILLISECONDS) &&
                process.exitValue() == 0
            stdout.takeIf { completed }
        } catch (error: Exception) {
            null
        } finally {
            runCatching { process.destroy() }
            // cancel(true) interrupts any reader still blocked on a stream.
            stdoutTask.cancel(true)
            stderrTask.cancel(true)
            runCatching { process.inputStream.close() }
            runCatching { process.errorStream.close() }
        }
    }

    // ==================== XMSF 上网权限 ====================

    /**
     * 读取 XMSF 是否允许联网。只有 Shell 明确返回状态时才返回非 null。
     */
    fun getXmsfNetworkingEnabled(context: Context): Boolean? {
        if (!isReady()) return null
        // Both query forms run, with and without --user 0, because mapNotNull is eager. Failed
        // commands drop out, and the first output that parses decides the result.
        val outputs = listOf(
            "cmd connectivity get-package-networking-enabled $XMSF_PACKAGE",
            "cmd connectivity get-package-networking-enabled --user 0 $XMSF_PACKAGE"
        ).mapNotNull { executeShellForOutput(it) }
        for (raw in outputs) {
            val value = raw.trim().lowercase()
            when {
                // Order matters, because "disabled" contains "enabled". Exact values and enabled=
                // forms come first, then disabled or deny, then a loose enabled match. Example:
                // "Networking disabled" lowercases, misses the first two branches and returns
                // false on the third.
                value == "true" || value == "1" || value.contains("enabled=true") -> return true
                value == "false" || value == "0" || value.contains("enabled=false") -> return false
                value.contains("disabled") || value.contains("deny") -> return false
                value.contains("enabled") && !value.contains("not enabled") -> return true
            }
        }
        return null
    }

    /**
     * 切换 MIUI/HyperOS 上网权限。shell 后备只在防火墙后端失败
     * 或独立凭据已就绪时使用。
     */
    fun setXmsfNetworkingEnabled(context: Context, enabled: Boolean): Boolean {
        if (!isReady()) return false

        // A missing package is logged and leaves uid null, so the method returns false without
        // running any command.
        val uid = runCatching { context.packageManager.getPackageUid(XMSF_PACKAGE, 0) }
            .onFailure { Log.w(TAG, "XMSF package uid not found", it) }
            .getOrNull()

        if (uid != null) {
            if (!B9xIndependentActivation.isReady() && setXmsfNetworkingByFirewall(uid, enabled)) return true
            val value = if (enabled) "true" else "false"
            // any() stops at the first command that exits with 0; the two argument orders are
            // tried in turn.
            return listOf(
                "cmd connectivity set-package-networking-enabled $value $XMSF_PACKAGE",
                "cmd connectivity set-package-networking-enabled $XMSF_PACKAGE $value"
            ).any { executeShell(it) }
        }

        return false
    }

    /**
     * 通过 oem_deny 链设置 XMSF 的防火墙规则：
     * - enabled=true  -> 规则 0，从 oem_deny 移除 UID，允许联网；
     * - enabled=false -> 启用 oem_deny 链并设规则 2，阻断联网。
     * 每个后端最多尝试两次。
     */
    private fun setXmsfNetworkingByFirewall(uid: Int, enabled: Boolean): Boolean {
        val requestedRule = if (enabled) 0 else 2
        for (backend in firewallBackends) {
            // Up to two attempts per backend, four in all. A thrown failure clears the cache, so
            // the retry fetches a fresh proxy.
            repeat(2) { attempt ->
                val result = runCatching {
                    val service = hookedService(backend)
                    // The chain is switched on before the uid rule is set; the method name this
                    // call returns is ignored.
                    if (!enabled) {
                        callMethodResilient(
                            service,
                            listOf("setFirewallChainEnabled"),
                            OEM_DENY_CHAIN,
                            true
                        )
                    }
                    // success holds the name of whichever method matched, not a boolean; reaching
                    // the log means the call did not throw.
                    val success = callMethodResilient(
                        target = service,
                        methodNames = listOf("setUidFirewallRule", "setFirewallUidRule"),
                        OEM_DENY_CHAIN,
                        uid,
                        requestedRule
                    )
                    Log.i(
                        TAG,
                        "${backend.label}.$success set XMSF uid=$uid " +
                            "enabled=$enabled attempt=${attempt + 1}"
                    )
                    true
                }
                // Any attempt that did not throw returns true here.
                result.getOrDefault(false).let { success ->
                    if (success) return true
                }
                result.exceptionOrNull()?.let { error ->
                    Log.w(TAG, "${backend.label} firewall backend failed attempt=${attempt + 1}", error)
                    clearHookedServiceCache("${backend.label} remote failure attempt=${attempt + 1}")
                }
                // Shizuku 已不可用时停止后续重试。
                if (!isReady()) return false
            }
        }
        return false
    }

    /**
     * 按 backend 缓存远程服务代理，binder generation 变化后重新获取；
     * Shizuku 未就绪时 hookedService() 直接抛错。
     */
    private fun hookedService(backend: FirewallBackend): Any {
        if (!isReady()) throw IllegalStateException("Shizuku binder is not ready")
        val generation = binderGeneration.get()
        // Lock-free fast path. remove(key, value) drops only the stale entry seen, never one
        // another thread has just stored.
        hookedServiceCache[backend.stubClassName]?.let { cached ->
            if (cached.binderGeneration == generation) return cached.service
            hookedServiceCache.remove(backend.stubClassName, cached)
        }
        // Checked again under the lock, with the generation re-read, so concurrent callers build
        // at most one proxy per backend per generation.
        synchronized(hookedServiceCache) {
            val lockedGeneration = binderGeneration.get()
            hookedServiceCache[backend.stubClassName]?.let { cached ->
                if (cached.binderGeneration == lockedGeneration) return cached.service
                hookedServiceCache.remove(backend.stubClassName, cached)
            }
            val rawBinder = SystemServiceHelper.getSystemService(backend.serviceName)
                ?: throw IllegalStateException("system service binder missing: ${backend.serviceName}")
            // The wrapper sends transactions through Shizuku before asInterface builds the typed
            // proxy.
            val wrapped = ShizukuBinderWrapper(rawBinder)
            val service = Class.forName(backend.stubClassName)
                .getMethod("asInterface", IBinder::class.java)
                .invoke(null, wrapped)
                ?: throw IllegalStateException("asInterface returned null: ${backend.stubClassName}")
            // Tagged with lockedGeneration; if the binder changed in the meantime, the next lookup
            // sees a newer generation and rebuilds.
            hookedServiceCache[backend.stubClassName] = CachedHookedService(lockedGeneration, service)
            return service
        }
    }

    /** 按方法名+参数个数反射调用，并按目标参数类型在 int/boolean 之间转换参数。 */
    private fun callMethodResilient(
        target: Any,
        methodNames: List<String>,
        vararg args: Any?,
    ): String {
        val className = target.javaClass.name
        for (name in methodNames) {
            // Takes the first public method with a matching name and arity; overloads with the
            // same arity are not told apart.
            val method = target.javaClass.methods.firstOrNull {
                it.name == name && it.parameterTypes.size == args.size
            } ?: continue
            // Example: args ("oem_deny", true) against (String, int) become ("oem_deny", 1), and a
            // Number 2 against a boolean parameter becomes true.
            val convertedArgs = Array<Any?>(args.size) { index ->
                val expectedType = method.parameterTypes[index]
                when (val argument = args[index]) {
                    is Number -> when {
                        expectedType == Integer.TYPE -> argument.toInt()
                        expectedType == java.lang.Boolean.TYPE -> argument.toInt() != 0
                        else -> argument
                    }
                    is Boolean -> when {
                        expectedType == Integer.TYPE -> if (argument) 1 else 0
                        else -> argument
                    }
                    else -> argument
                }
            }
            runCatching {
                method.isAccessible = true
                method.invoke(target, *convertedArgs)
            }.onFailure { error: Throwable ->
                val cause = (error as? InvocationTargetException)?.targetException ?: error
                throw cause
            }.onSuccess { return name }
        }
        // Reached only when no name matches; the caller's runCatching counts this as a failed
        // attempt.
        throw NoSuchMethodException("No method ${methodNames.joinToString("/")} with ${args.size} args on $className")
    }

}
