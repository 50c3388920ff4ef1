/*
 * Activates privileged access through this device's own wireless-debugging ADB daemon. It finds
 * the local pairing and connect services over DNS-SD, pairs with a six-digit code, connects over
 * TLS with a key and certificate kept on disk, and then runs shell commands over that link.
 * Settings live in SharedPreferences and are mirrored into one StateFlow, which callers, discovery
 * callbacks and the monitor loop all read. Pairing, connecting and disconnecting run on an IO
 * scope and are serialized by one Mutex. A generation counter lets disconnect void the results of
 * operations already in flight. Automatic reconnection is only triggered from search's callbacks
 * and monitor loop.
 */
package com.b9x.controller.activation

import android.content.Context
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.b9x.controller.service.B9xConnectionService
import com.b9x.controller.service.B9xHyperOsIslandSupport
import io.github.muntashirakon.adb.AbsAdbConnectionManager
import io.github.muntashirakon.adb.AdbStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.NetworkInterface
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object B9xIndependentActivation {
    private const val preferences = "binghuan_activation"
    private const val method = "method"
    private const val independent = "independent"
    private const val shizuku = "shizuku"
    private const val autoReconnect = "auto_reconnect"
    private const val fixedPortEnabled = "fixed_port_enabled"
    private const val fixedPort = "fixed_port"
    private const val activated = "was_activated"
    private const val autoStart = "auto_start"
    private const val defaultPort = 5555
    private const val connectTimeoutMillis = 3_500L
    private const val discoveryIntervalMillis = 5_000L
    private const val startupRecoveryDelayMillis = 1_200L
    private const val operationTimeoutSeconds = 5L
    /**
     * Set once by initialize. Every member that reads prefs or context throws if called before
     * that, except selectedMethod and stopSearch, which check first.
     */
    private lateinit var context: Context
    /**
     * Created lazily by client() and reused for every operation. It is volatile because the
     * monitor coroutine, execute callers and connect read it from different threads.
     */
    @Volatile private var manager: LocalManager? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val operation = Mutex()
    /**
     * Four daemon threads do the blocking stream reads, so callers can give up through Future.get
     * timeouts. The cast exposes purge(), which shell uses.
     */
    private val streamReaders = Executors.newFixedThreadPool(4) { Thread(it, "Binghuan-Adb-Read").apply { isDaemon = true } } as ThreadPoolExecutor
    private val retry = ActivationRetryPolicy()
    /**
     * Only disconnect increments this. Each pair or connect captures it at the start and drops its
     * outcome if it changed. For example, a connect started at 3 that finishes after disconnect
     * raised it to 4 closes its new link instead of reporting ready.
     */
    @Volatile private var generation = 0L
    private val mutable = MutableStateFlow(IndependentActivationState())
    /**
     * Only changed on the main thread, because search and stopSearch re-post themselves there.
     */
    private val discoveries = mutableListOf<NsdManager.DiscoveryListener>()
    /**
     * Lets the startup recovery reconnect even when autoReconnect is off. It is cleared by
     * stopSearch, or when a pair or connect of the current generation finishes.
     */
    @Volatile private var startupRecoveryPending = false
    private var monitor: Job? = null
    /**
     * Raised by every search and stopSearch. Resolve callbacks that captured an older value are
     * ignored, so late results from stopped discoveries cannot change state.
     */
    private var discoveryEpoch = 0L
    val state = mutable.asStateFlow()
    fun initialize(appContext: Context) {
        if (!::context.isInitialized) {
            context = appContext.applicationContext
            // The stored port is clamped to 1024..65535, the same range that configure enforces.
            mutable.value = mutable.value.copy(
                autoReconnect = prefs.getBoolean(autoReconnect, true),
                fixedPortEnabled = prefs.getBoolean(fixedPortEnabled, false),
                fixedPort = prefs.getInt(fixedPort, defaultPort).coerceIn(1024, 65535),
                autoStart = prefs.getBoolean(autoStart, false),
            )
            // Recovery needs the independent method, an earlier successful connect and auto-start.
            // The same test is repeated after the delay, since selectMethod or configure may have
            // changed it meanwhile.
            if (selectedMethod() == independent && prefs.getBoolean(activated, false) && state.value.autoStart) {
                startupRecoveryPending = true
                scope.launch {
                    delay(startupRecoveryDelayMillis)
                    if (selectedMethod() == independent && state.value.autoStart && prefs.getBoolean(activated, false)) search()
                }
            }
        }
    }
    /**
     * Gives the shizuku value when not initialized or when nothing is stored.
     */
    fun selectedMethod(): String = if (::context.isInitialized) prefs.getString(method, shizuku) ?: shizuku else shizuku
    fun selectMethod(method: String) {
        // Any value other than independent is saved as shizuku.
        prefs.edit().putString(B9xIndependentActivation.method, if (method == independent) independent else shizuku).apply()
    }
    /**
     * Reads the flag only and does not probe the link. The monitor loop in search clears a stale
     * flag.
     */
    fun isReady(): Boolean = mutable.value.connected
    fun configure(
        autoReconnect: Boolean = state.value.autoReconnect,
        fixed: Boolean = state.value.fixedPortEnabled,
        port: Int = state.value.fixedPort,
        autoStart: Boolean = state.value.autoStart,
    ) {
        // Throws IllegalArgumentException before anything is saved.
        require(port in 1024..65535)
        prefs.edit()
            .putBoolean(B9xIndependentActivation.autoReconnect, autoReconnect)
            .putBoolean(B9xIndependentActivation.fixedPortEnabled, fixed)
            .putInt(B9xIndependentActivation.fixedPort, port)
            .putBoolean(B9xIndependentActivation.autoStart, autoStart)
            .apply()
        mutable.value = mutable.value.copy(
            autoReconnect = autoReconnect,
            fixedPortEnabled = fixed,
            fixedPort = port,
            autoStart = autoStart,
        )
    }
    private val prefs get() = context.getSharedPreferences(preferences, Context.MODE_PRIVATE)
    /**
     * The first call builds LocalManager, which loads or creates the on-disk identity.
     */
    private fun client() = manager ?: LocalManager(context).also { manager = it }
    private fun failure(message: String) {
        // Clears busy but leaves connected and searching as they were.
        mutable.update { it.copy(message = message, busy = false) }
    }
    fun search() {
        // Calls from other threads are re-posted to the main thread and return at once. `.let {}`
        // turns post's Boolean into Unit.
        if (Looper.myLooper() != Looper.getMainLooper()) return Handler(Looper.getMainLooper()).post(::search).let {}
        // Wireless-debugging pairing needs API 30 (R), so older devices only get a message.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return failure("独立配对需要 Android 11 或更新版本，请使用 Shizuku")
        // A repeated call while searching does nothing, so listeners are never registered twice.
        if (state.value.searching) return
        mutable.update { it.copy(searching = true, message = if (isReady()) "独立激活已就绪" else "正在搜索本机调试服务") }
        val manager = context.getSystemService(NsdManager::class.java)
        val epoch = ++discoveryEpoch
        // Two discoveries start: the pairing service, whose port is used by pair, and the connect
        // service, whose port is used by connect.
        listOf("_adb-tls-pairing._tcp." to true, "_adb-tls-connect._tcp." to false).forEach { (type, pairing) ->
            val listener = object : NsdManager.DiscoveryListener {
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                    // A failed start on either type stops both discoveries.
                    failure("搜索未启动（$errorCode），可手动填写端口").also { stopSearch() }
                }
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
                override fun onDiscoveryStarted(serviceType: String) {}
                override fun onDiscoveryStopped(serviceType: String) {}
                override fun onServiceLost(serviceInfo: NsdServiceInfo) {}
                override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                    runCatching {
                        manager.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}
                            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                                // Drops results from an older search, or arriving after
                                // stopSearch.
                                if (epoch != discoveryEpoch || !state.value.searching) return
                                val host = serviceInfo.host ?: return
                                // Only accept services announced from an address of this device.
                                if (!host.isLoopbackAddress && !runCatching {
                                        NetworkInterface.getNetworkInterfaces()?.toList()
                                            ?.any { network -> network.inetAddresses.toList().any { address -> address == host } } == true
                                    }.getOrDefault(false)) return
                                val port = serviceInfo.port
                                // Ports below 1024 are ignored, matching the range used everywhere
                                // else.
                                if (port !in 1024..65535) return
                                // A connect port different from the known one resets the retry
                                // policy before the new port is tried.
                                if (!pairing && port != state.value.connectPort) retry.reset()
                                mutable.update {
                                    if (pairing) it.copy(
                                        pairingPort = port,
                                        message = if (it.connected) "独立激活已就绪" else "已找到本机配对服务，请输入 6 位配对码",
                                    ) else it.copy(connectPort = port)
                                }
                                B9xActivationService.update(context)
                                // An automatic connect happens only for the connect service, when
                                // auto-reconnect or startup recovery applies, nothing is running,
                                // the link is down and a connect has succeeded before.
                                if (!pairing && (state.value.autoReconnect || startupRecoveryPending) && !state.value.busy && !isReady() && prefs.getBoolean(activated, false)) connect(serviceInfo.port, automatic = true)
                            }
                        })
                    }
                }
            }
            discoveries += listener
            // Each type is registered separately. A failure here only sets a message, so the other
            // type may still be discovering.
            runCatching { manager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener) }
                .onFailure { failure("自动搜索不可用，可手动填写端口") }
        }
        monitor?.cancel()
        // Every 5 s while searching, the loop first marks the state disconnected when it says
        // connected but the ADB link is gone. It then retries under the same rules as
        // onServiceFound. It ends when stopSearch cancels it or searching turns false.
        monitor = scope.launch {
            while (state.value.searching) {
                delay(discoveryIntervalMillis)
                if (state.value.connected && !state.value.busy && B9xIndependentActivation.manager?.isConnected != true) {
                    mutable.update { it.copy(connected = false, message = "连接已断开，请开启无线调试") }
                    B9xActivationService.update(context)
                }
                if ((state.value.autoReconnect || startupRecoveryPending) && !state.value.busy && !isReady() && prefs.getBoolean(activated, false)) {
                    (if (state.value.fixedPortEnabled) state.value.fixedPort else state.value.connectPort)?.let { connect(it, automatic = true) }
                }
            }
        }
    }
    fun stopSearch() {
        if (!::context.isInitialized) return
        if (Looper.myLooper() != Looper.getMainLooper()) return Handler(Looper.getMainLooper()).post(::stopSearch).let {}
        discoveryEpoch += 1
        val manager = context.getSystemService(NsdManager::class.java)
        // Copying and then clearing lets a later search register fresh listeners even if a stop
        // call throws.
        val active = discoveries.toList()
        discoveries.clear()
        active.forEach { runCatching { manager.stopServiceDiscovery(it) } }
        monitor?.cancel()
        monitor = null
        startupRecoveryPending = false
        mutable.update { it.copy(searching = false) }
    }
    fun pair(port: Int, code: String) {
        if (state.value.busy) return
        // A null from ActivationInput.code marks the code as invalid, and nothing is launched.
        if (port !in 1024..65535 || ActivationInput.code(code) == null) return failure("请输入有效端口和 6 位配对码")
        val expected = generation
        mutable.update { it.copy(busy = true, message = "正在配对") }
        scope.launch {
            operation.withLock {
                runCatching {
                    // Pairs with the daemon on loopback. A false result becomes a failure through
                    // check.
                    check(client().pair("127.0.0.1", port, code))
                }.onSuccess {
                    if (expected == generation) mutable.update { it.copy(busy = false, message = "配对成功，请返回启动服务") }
                }.onFailure { if (expected == generation) failure("配对失败，请重新打开配对码页面并检查端口和配对码") }
                B9xActivationService.update(context)
                if (expected == generation) startupRecoveryPending = false
            }
        }
    }
    /**
     * The default port is the discovered connect port, else the fixed port if enabled, else null.
     * For example, connectPort null with fixed 5555 enabled gives 5555, while null with fixed
     * disabled fails with a message.
     */
    fun connect(port: Int? = state.value.connectPort ?: if (state.value.fixedPortEnabled) state.value.fixedPort else null, automatic: Boolean = false) {
        if (state.value.busy) return
        val target = port?.takeIf { it in 1024..65535 } ?: return failure("未找到连接服务，请开启无线调试或填写连接端口")
        // Returns silently when already connected. Automatic calls also return when the retry
        // policy refuses at the current elapsedRealtime.
        if (isReady() || (automatic && !retry.allowed(SystemClock.elapsedRealtime()))) return
        val expected = generation
        // The return inside update leaves connect without launching if another caller set busy or
        // connected after the checks above.
        mutable.update { if (it.busy || it.connected) return; it.copy(busy = true, connected = false, message = "正在启动独立服务") }
        scope.launch {
            operation.withLock {
                runCatching {
                    val adb = client()
                    // Any earlier session is dropped first, and a failure to drop it is ignored.
                    runCatching { adb.disconnect() }
                    check(adb.connect("127.0.0.1", target))
                    // The link counts only if the shell runs as uid 2000 or 0, answered within 3.5
                    // s. A null or any other answer fails.
                    check(shell(adb, "id -u", connectTimeoutMillis)?.trim() in setOf("2000", "0"))
                    // disconnect ran meanwhile, so the new link is closed and the state it set is
                    // kept.
                    if (expected != generation) return@withLock adb.disconnect()
                    // This flag is what later allows automatic reconnects and startup recovery.
                    prefs.edit().putBoolean(activated, true).apply()
                    retry.reset()
                    mutable.update { it.copy(connected = true, busy = false, message = "独立激活已就绪", connectPort = target) }
                    // With a fixed port that differs from the one just used, the daemon is asked
                    // through the tcpip: service to listen on the fixed port. The code waits at
                    // most 5 s for the reply, and errors here do not undo the connection.
                    if (state.value.fixedPortEnabled && target != state.value.fixedPort) runCatching {
                        adb.openStream("tcpip:${state.value.fixedPort}").use { stream ->
                            val future = streamReaders.submit(Callable { stream.openInputStream().bufferedReader().readText() })
                            try {
                                future.get(operationTimeoutSeconds, TimeUnit.SECONDS)
                            } finally {
                                future.cancel(true)
                            }
                        }
                    }
                    B9xConnectionService.requestInProcessSuperIslandReplay("独立激活就绪", 90L)
                    B9xConnectionService.requestInProcessRefresh(true)
                }.onFailure {
                    Log.w("BinghuanActivation", "Local connect failed: ${it::class.java.simpleName}")
                    if (expected == generation) {
                        // Failures are recorded for the retry policy only when not voided by
                        // disconnect.
                        retry.failed(SystemClock.elapsedRealtime())
                        runCatching { manager?.disconnect() }
                        mutable.update { it.copy(busy = false, connected = false, message = "启动失败，请检查无线调试与连接端口；必要时重新配对") }
                    }
                }
                if (expected == generation) startupRecoveryPending = false
                B9xActivationService.update(context)
            }
        }
    }
    fun execute(command: String, timeoutMs: Long): String? {
        // Returns null on the main thread, with no manager or when not ready. A timeout of zero or
        // less becomes 5 s, and any exception, timeouts included, also gives null.
        if (Looper.myLooper() == Looper.getMainLooper()) return null
        val adb = manager ?: return null
        if (!isReady()) return null
        return runCatching { shell(adb, command, timeoutMs.takeIf { it > 0 } ?: 5_000) }.getOrNull()
    }
    /**
     * Output is read on a pool thread and capped at 1 MiB, where check throws. The caller waits up
     * to timeoutMs, and shellResult gets the whole text plus the marker.
     */
    private fun shell(adb: LocalManager, command: String, timeoutMs: Long): String? {
        // The exit code is printed after a unique marker so it can be told apart from the command output.
        val marker = "BHX_" + UUID.randomUUID().toString().replace("-", "")
        val opened = AtomicReference<AdbStream?>(null)
        val future = streamReaders.submit(Callable {
            // The command runs in a subshell, so its own exit or redirections cannot skip the
            // marker line. $? and $bhx_rc are escaped so the remote shell expands them.
            adb.openStream("shell:($command); bhx_rc=\$?; printf '\\n$marker=%s\\n' \"\$bhx_rc\"").use { stream ->
                opened.set(stream)
                stream.openInputStream().use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(4096)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        check(output.size() <= 1_048_576)
                    }
                    output.toString("UTF-8")
                }
            }
        })
        try {
            return ActivationInput.shellResult(future.get(timeoutMs, TimeUnit.MILLISECONDS), marker)
        } finally {
            // Cancelling and closing the stream frees a reader still blocked after a timeout.
            // purge removes cancelled tasks from the pool's queue.
            future.cancel(true)
            runCatching { opened.get()?.close() }
            streamReaders.purge()
        }
    }
    fun disconnect() {
        // Raising generation first makes pair and connect calls in flight discard their outcome.
        // Clearing was_activated stops automatic reconnects and startup recovery.
        generation += 1
        prefs.edit().putBoolean(activated, false).apply()
        stopSearch()
        scope.launch {
            operation.withLock {
                // The teardown is passed as a block to releaseActivationTransport and runs while
                // the operation lock is held.
                B9xHyperOsIslandSupport.releaseActivationTransport(context) {
                    runCatching { manager?.disconnect() }
                    mutable.update { it.copy(connected = false, busy = false, message = "独立服务已停止", pairingPort = null, connectPort = null) }
                    context.stopService(Intent(context, B9xActivationService::class.java))
                    B9xConnectionService.requestInProcessRefresh(true)
                }
            }
        }
    }
    /**
     * Keeps an RSA PKCS#8 key and an X.509 certificate under noBackupFilesDir/adb_identity, so the
     * same client identity is reused after pairing.
     */
    private class LocalManager(context: Context) : AbsAdbConnectionManager() {
        private val key: PrivateKey
        private val certificate: Certificate
        init {
            val directory = File(context.noBackupFilesDir, "adb_identity").apply { mkdirs() }
            val keyFile = File(directory, "client.pk8")
            val certificateFile = File(directory, "client.crt")
            // If either file is missing, both are regenerated. A new key means pairing must be
            // done again.
            if (!keyFile.isFile || !certificateFile.isFile) {
                val generated = AdbIdentity.generateKey()
                val generatedCertificate = AdbIdentity.certificate(generated, System.currentTimeMillis())
                keyFile.writeBytes(generated.private.encoded)
                certificateFile.writeBytes(generatedCertificate.encoded)
            }
            key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(keyFile.readBytes()))
            certificate = certificateFile.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
            // Reports the device's own API level and sets an 8 s timeout for the library's
            // operations.
            setApi(Build.VERSION.SDK_INT)
            setTimeout(8, TimeUnit.SECONDS)
        }
        override fun getPrivateKey(): PrivateKey = key
        override fun getCertificate(): Certificate = certificate
        override fun getDeviceName(): String = "Binghuan X"
    }
}
