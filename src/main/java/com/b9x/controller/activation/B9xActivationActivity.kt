/*
 * Hosts a Compose screen that walks the user through granting this app elevated access, either
 * through Shizuku permission or through on-device wireless-debugging pairing ("independent"). The
 * chosen method comes from saved state or the launching intent, and it decides which panels
 * render. Independent-mode panels read B9xIndependentActivation.state and call its pair,
 * configure, disconnect and stopSearch directly, while search and connect go through start() and
 * B9xActivationService. Both paths report success by calling setResult(RESULT_OK) and then
 * finish(). B9xIndependentActivation.initialize runs in onCreate before any content is set.
 */
package com.b9x.controller.activation

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.b9x.controller.ShizukuPermissionActivity
import com.b9x.controller.i18n.AppLanguage
import com.b9x.controller.i18n.UiStrings
import com.b9x.controller.service.B9xShizukuManager
import com.b9x.controller.ui.AppButton
import com.b9x.controller.ui.LocalizedText
import com.b9x.controller.ui.MiuixTextButtonCompat
import com.b9x.controller.ui.SurfaceCard
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.basic.Switch
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.overlay.OverlayDialog
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.theme.darkColorScheme
import top.yukonga.miuix.kmp.theme.lightColorScheme

class B9xActivationActivity : ComponentActivity() {
    /**
     * Holds "independent" or "shizuku". It is Compose state, so the title and panels recompose
     * when onCreate assigns it, and onSaveInstanceState stores it under the key "method".
     */
    private var method by mutableStateOf("")
    /**
     * Status line for the Shizuku panel. While it is empty, the panel shows its default
     * instruction through ifEmpty.
     */
    private var shizukuMessage by mutableStateOf("")

    /**
     * Launches ShizukuPermissionActivity. The callback ignores the returned result code and asks
     * B9xShizukuManager.hasPermission() directly, so permission granted by any route counts as
     * success.
     */
    private val permission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        // The message is set before the finish check, so a user who did not grant permission stays
        // on the page and sees the retry hint.
        shizukuMessage = if (B9xShizukuManager.hasPermission()) {
            "Shizuku 已授权"
        } else {
            "授权未完成，请确认 Shizuku 正在运行后重试"
        }
        if (B9xShizukuManager.hasPermission()) {
            setResult(RESULT_OK)
            finish()
        }
    }
    /**
     * The callback is a no-op, so start() never waits for the user's answer and starts the service
     * whatever the outcome.
     */
    private val notifications = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun attachBaseContext(base: Context) {
        // Hands the framework the context returned by AppLanguage.wrapLegacy instead of the raw
        // base, so everything this activity resolves through its base context goes through that
        // wrapper.
        super.attachBaseContext(AppLanguage.wrapLegacy(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so ActivationPage only collects B9xIndependentActivation.state
        // after initialization with this activity.
        B9xIndependentActivation.initialize(this)
        // Precedence is saved state first, then the intent extra, then "independent". Only the
        // extra is filtered against the two known values: an extra of "usb" fails takeIf, becomes
        // null and falls through to "independent". The saved value is not checked, but it can only
        // hold what method held before.
        method = savedInstanceState?.getString("method") ?: intent.getStringExtra("method")?.takeIf { it in setOf("independent", "shizuku") } ?: "independent"
        setContent {
            val colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()
            MiuixTheme(colorScheme) {
                Scaffold(modifier = Modifier.fillMaxSize()) { contentPadding ->
                    Box(
                        modifier = Modifier
                            .padding(contentPadding),
                    ) {
                        // Finishes without calling setResult, so a back press returns the default
                        // canceled result unless a success path already set RESULT_OK.
                        BackHandler { finish() }
                        ActivationPage()
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(out: Bundle) {
        out.putString("method", method)
        super.onSaveInstanceState(out)
    }

    /**
     * Opens developer options when DEVELOPMENT_SETTINGS_ENABLED reads 1. Any other value,
     * including the default 0 when the setting is absent, opens device info instead and shows a
     * toast telling the user to tap the build number first.
     */
    private fun launchSettings() {
        val developerEnabled = Settings.Global.getInt(
            contentResolver,
            Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
            0,
        ) == 1
        val developerIntent = Intent(
            if (developerEnabled) {
                Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS
            } else {
                Settings.ACTION_DEVICE_INFO_SETTINGS
            },
        ).putExtra(":settings:fragment_args_key", "toggle_adb_wifi")
        // When an activity resolves, the intent is pinned to that explicit component. When nothing
        // resolves, it stays implicit and startActivity may throw, which the catch below handles.
        val directComponent = developerIntent.resolveActivity(packageManager)
        if (directComponent != null) {
            developerIntent.component = directComponent
        }
        developerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        if (!developerEnabled) {
            Toast.makeText(
                this,
                UiStrings.text("请先在关于手机中连续点击版本号，开启开发者选项"),
                Toast.LENGTH_LONG,
            ).show()
        }
        // Any Throwable from the targeted launch falls back to the generic settings screen. That
        // second startActivity is not wrapped in its own catch.
        try {
            startActivity(developerIntent)
        } catch (_: Throwable) {
            // Fall back to the settings home page.
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

    /**
     * On API 33 and later, requests POST_NOTIFICATIONS if it is missing, then starts the service
     * right away without waiting. The "search" action passes a null port. "connect" passes the
     * parsed port, which is null when the field is empty or invalid. Any exception from
     * B9xActivationService.start is turned into a toast asking the user to keep this page in front
     * and retry.
     */
    private fun start(action: String, port: Int? = null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS,
            ) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            notifications.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
        runCatching { B9xActivationService.start(this, action, port) }
            .onFailure {
                Toast.makeText(
                    this,
                    UiStrings.text("服务未启动，请保持此页面在前台重试"),
                    Toast.LENGTH_LONG,
                ).show()
            }
    }

    @Composable
    private fun Panel(title: String, content: @Composable ColumnScope.() -> Unit) {
        // Reads the system dark theme itself because SurfaceCard takes the dark flag explicitly.
        // The 18sp bold title is followed by the caller's content, spaced 12dp apart.
        val dark = isSystemInDarkTheme()
        SurfaceCard(Modifier.fillMaxWidth(), dark) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = {
                LocalizedText(title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                content()
            })
        }
    }

    @Composable
    private fun ActivationPage() {
        // Local UI state. Closing the dialog removes it from composition, so the remembered
        // license text below is dropped, and the asset is read again the next time the dialog
        // opens.
        var licenseVisible by remember { mutableStateOf(false) }
        if (licenseVisible) {
            val license = remember {
                // Reads the whole NOTICE asset once per dialog showing, and only when
                // licenseVisible is true.
                assets.open("activation/NOTICE.txt").bufferedReader().use { it.readText() }
            }
            OverlayDialog(
                show = true,
                title = UiStrings.text("开源许可"),
                onDismissRequest = { licenseVisible = false },
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    LocalizedText(
                        license,
                        modifier = Modifier
                            .heightIn(max = 400.dp)
                            .verticalScroll(rememberScrollState()),
                        fontSize = 14.sp,
                        lineHeight = 21.sp,
                    )
                    MiuixTextButtonCompat({ licenseVisible = false }, Modifier.fillMaxWidth()) { LocalizedText("已读") }
                }
            }
        }
        // Lifecycle-aware collection: while the activity is below STARTED, updates are not
        // collected. Every independent-mode field shown below comes from this snapshot, including
        // message, busy, connected, searching, the ports and the toggles.
        val runtime by B9xIndependentActivation.state.collectAsStateWithLifecycle()
        var pairingPort by remember { mutableStateOf("") }
        var connectPort by remember { mutableStateOf("") }
        var pairingCode by remember { mutableStateOf("") }
        // Seeded from runtime.fixedPort only at first composition, so later changes to the stored
        // port never overwrite what the user is typing.
        var fixedPortInput by remember { mutableStateOf(runtime.fixedPort.toString()) }
        // Fills the field only while it is empty, so a port the user typed always wins. For
        // example, if a search reports 37123 while the field is blank, the field shows "37123"; if
        // the user already entered 40000, the field keeps 40000.
        LaunchedEffect(runtime.pairingPort) { runtime.pairingPort?.let { if (pairingPort.isEmpty()) pairingPort = it.toString() } }
        LaunchedEffect(runtime.connectPort) { runtime.connectPort?.let { if (connectPort.isEmpty()) connectPort = it.toString() } }
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = {
                MiuixTextButtonCompat({ finish() }) { LocalizedText("返回") }
                LocalizedText(if (method == "independent") "独立激活" else "Shizuku 授权", fontSize = 26.sp, fontWeight = FontWeight.Bold)
                if (method == "shizuku") {
                    Panel("Shizuku") {
                        LocalizedText(shizukuMessage.ifEmpty { "请先在 Shizuku 中启动服务，再返回这里授权冰环 X。" }, fontSize = 15.sp)
                        AppButton({
                            // Opens the Shizuku app when its launch intent resolves, and otherwise
                            // falls back to a view intent for the project's web page.
                            val shizukuIntent = packageManager.getLaunchIntentForPackage("moe.shizuku.privileged.api")
                                ?: Intent(Intent.ACTION_VIEW, Uri.parse("https://shizuku.rikka.app/"))
                            startActivity(shizukuIntent)
                        }, Modifier.fillMaxWidth()) { LocalizedText("安装或打开 Shizuku") }
                        AppButton({
                            // Checks run in order: already granted finishes with RESULT_OK;
                            // running but not granted launches the permission flow through the
                            // permission launcher; otherwise the status line reports that the
                            // service is not running.
                            when {
                                B9xShizukuManager.hasPermission() -> {
                                    setResult(RESULT_OK)
                                    finish()
                                }

                                B9xShizukuManager.isRunning() -> permission.launch(Intent(this@B9xActivationActivity, ShizukuPermissionActivity::class.java))
                                else -> shizukuMessage = "Shizuku 未运行，请先启动服务"
                            }
                        }, Modifier.fillMaxWidth()) { LocalizedText("授权 / 接管会话") }
                    }
                } else {
                    Panel("激活状态") {
                        LocalizedText(runtime.message, fontSize = 16.sp)
                        // Below API 30 (R), this note appears, and the search, pair and connect
                        // buttons are disabled by their own SDK checks.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) LocalizedText("本机独立配对需要 Android 11 或更新版本。", fontSize = 15.sp)
                        // The only success exit for independent mode. It appears once runtime
                        // reports a live connection.
                        if (runtime.connected) {
                            AppButton({
                                setResult(RESULT_OK)
                                finish()
                            }, Modifier.fillMaxWidth()) { LocalizedText("返回控制页") }
                        }
                    }
                    Panel("第一步 · 开启无线调试") {
                        LocalizedText("连接 Wi-Fi，在开发者选项中开启 USB 调试和无线调试。小米设备需要同时开启 USB 调试（安全设置）。若未开启开发者选项，先在关于手机中连续点击版本号。", fontSize = 15.sp, lineHeight = 22.sp)
                        AppButton({ launchSettings() }, Modifier.fillMaxWidth()) { LocalizedText("打开开发者选项") }
                    }
                    Panel("第二步 · 配对设备") {
                        LocalizedText("先搜索，再进入无线调试的“使用配对码配对设备”。可在通知栏输入配对码，也可分屏后在此输入；保持系统配对码窗口打开。", fontSize = 15.sp, lineHeight = 22.sp)
                        // Stopping calls B9xIndependentActivation directly. Starting goes through
                        // start("search"), so the notification request and the service start both
                        // happen.
                        AppButton({ if (runtime.searching) B9xIndependentActivation.stopSearch() else start("search") }, Modifier.fillMaxWidth(), enabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { LocalizedText(if (runtime.searching) "停止搜索" else "搜索配对服务") }
                        // The filter keeps only digits and at most 5 characters. Whether the value
                        // is a usable port is decided separately by ActivationInput.port.
                        TextField(pairingPort, { pairingPort = it.filter(Char::isDigit).take(5) }, Modifier.fillMaxWidth(), label = UiStrings.text("配对端口"), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                        TextField(pairingCode, { pairingCode = it.filter { c -> c in '0'..'9' }.take(6) }, Modifier.fillMaxWidth(), label = UiStrings.text("6 位配对码"), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), singleLine = true)
                        // The non-null checks here are what make the `!!` in onClick safe, because
                        // the button stays disabled until both the port and the code parse.
                        val canPair =
                            !runtime.busy &&
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                                ActivationInput.port(pairingPort) != null &&
                                ActivationInput.code(pairingCode) != null
                        AppButton({
                            B9xIndependentActivation.pair(
                                ActivationInput.port(pairingPort)!!,
                                ActivationInput.code(pairingCode)!!,
                            )
                            // Only the code is cleared after a pairing attempt; the port stays for
                            // a retry.
                            pairingCode = ""
                        }, Modifier.fillMaxWidth(), enabled = canPair) { LocalizedText("配对") }
                    }
                    Panel("第三步 · 启动服务") {
                        LocalizedText("连接端口来自无线调试首页的“IP 地址和端口”，与配对端口不同。搜索成功会自动填入。", fontSize = 15.sp, lineHeight = 22.sp)
                        TextField(connectPort, { connectPort = it.filter(Char::isDigit).take(5) }, Modifier.fillMaxWidth(), label = UiStrings.text("连接端口"), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                        // Port validity is not part of this check, so an empty connect field still
                        // enables the button and sends a null port to start("connect").
                        val canConnect = !runtime.busy && !runtime.connected && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        AppButton({ start("connect", ActivationInput.port(connectPort)) }, Modifier.fillMaxWidth(), enabled = canConnect) { LocalizedText(if (runtime.busy) "正在启动…" else "启动服务") }
                        // Enabled whenever any session activity is in progress (connected,
                        // searching or busy). It calls disconnect directly rather than going
                        // through the service.
                        MiuixTextButtonCompat({ B9xIndependentActivation.disconnect() }, Modifier.fillMaxWidth(), runtime.connected || runtime.searching || runtime.busy) { LocalizedText("停止控制会话") }
                    }
                    Panel("高级设置") {
                        Row(Modifier.fillMaxWidth()) {
                            Column(Modifier.weight(1f)) {
                                LocalizedText("启动时自动激活", fontSize = 16.sp)
                                LocalizedText("默认关闭。开启后新进程会自动恢复权限，系统可能显示无线调试连接提示。", fontSize = 14.sp, lineHeight = 21.sp)
                            }
                            // Each switch shows the value from runtime and writes only through
                            // configure, so the switch moves only after the state flow reports the
                            // new value.
                            Switch(runtime.autoStart, { B9xIndependentActivation.configure(autoStart = it) })
                        }
                        Row(Modifier.fillMaxWidth()) {
                            Column(Modifier.weight(1f)) {
                                LocalizedText("自动重连", fontSize = 16.sp)
                                LocalizedText("已激活后断线时，尝试恢复本机连接。", fontSize = 14.sp)
                            }
                            Switch(runtime.autoReconnect, { B9xIndependentActivation.configure(autoReconnect = it) })
                        }
                        Row(Modifier.fillMaxWidth()) {
                            Column(Modifier.weight(1f)) {
                                LocalizedText("无 Wi-Fi 自动激活", fontSize = 16.sp)
                                LocalizedText("成功连接后使用固定 TCP 端口；重启手机后需先通过无线调试连接一次。", fontSize = 14.sp, lineHeight = 21.sp)
                            }
                            Switch(runtime.fixedPortEnabled, { B9xIndependentActivation.configure(fixed = it) })
                        }
                        if (runtime.fixedPortEnabled) {
                            // The field keeps only digits and at most 5 characters. The accepted
                            // range is whatever ActivationInput.port enforces; the label states it
                            // for the user.
                            TextField(fixedPortInput, { fixedPortInput = it.filter(Char::isDigit).take(5) }, Modifier.fillMaxWidth(), label = UiStrings.text("固定 TCP 端口（1024–65535）"), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                            val validPort = ActivationInput.port(fixedPortInput) != null
                            // Enabled only while validPort is true, which keeps the `!!` from
                            // failing. Saving stores the port, and the note below says it takes
                            // effect the next time the service starts.
                            MiuixTextButtonCompat({ B9xIndependentActivation.configure(port = ActivationInput.port(fixedPortInput)!!) }, Modifier.fillMaxWidth(), validPort) { LocalizedText("保存固定端口") }
                            LocalizedText("下次启动服务时应用固定端口。关闭此选项不会立即停止系统已开启的调试端口。", fontSize = 14.sp, lineHeight = 21.sp)
                        }
                        // Sets the flag that makes the license dialog at the top of ActivationPage
                        // compose and load the notice text.
                        MiuixTextButtonCompat({ licenseVisible = true }, Modifier.fillMaxWidth()) { LocalizedText("开源许可") }
                    }
                }
            },
        )
    }
}
