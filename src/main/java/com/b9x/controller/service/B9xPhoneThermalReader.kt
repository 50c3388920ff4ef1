/*
 * Produces a CPU temperature Reading with a source tag. It tries a privileged shell path through
 * B9xShizukuManager first, then falls back to unprivileged sysfs reads or an estimate. A profile
 * chosen from Build identity text decides the local path: MTK_DIMENSITY estimates from battery
 * temperature and the cooler state, while the other profiles scan /sys/class/thermal zones, score
 * their type names and keep the best zone for quick re-reads. Each path takes the first number in
 * the sensor text, rescales it into degrees, and drops values that fail the range, fixed-value and
 * battery-proximity filters. The privileged and local paths each keep their own cached zone and
 * timestamp under a separate lock, and full rescans are time-throttled.
 */
package com.b9x.controller.service

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.SystemClock

import com.b9x.controller.b9x.model.B9xDeviceState

import java.io.File
import java.util.Locale

object B9xPhoneThermalReader {
    /**
     * celsius is the normalized temperature in degrees. source tags the path that produced it with
     * the zone type appended, for example "shizuku:cpu-0-0" or "thermal-strict:cpu-1".
     */
    data class Reading(val celsius: Float, val source: String)

    /**
     * Sets the minimum gap between full local scans for one profile. It is also how long the
     * privileged cache lasts after a read that produced no reading.
     */
    private const val NORMAL_CACHE_INTERVAL_MS = 5000L
    /**
     * Sets how long the privileged cache lasts once a reading exists, so a working sensor is
     * re-read at most about once a second.
     */
    private const val FALLBACK_RECHECK_INTERVAL_MS = 1000L
    /**
     * Sets the accepted range on the privileged path. The local paths use isTemperatureCreditable
     * (0 to 120) instead, which rejects negative values.
     */
    private const val MIN_CPU_TEMP_C = -20f
    private const val MAX_CPU_TEMP_C = 120f

    /**
     * privilegedLock guards privilegedCandidate and the privileged timestamps, and localLock
     * guards the three local fields, so the two paths never wait on each other.
     */
    private val privilegedLock = Any()
    private val localLock = Any()

    private var localProfile: CpuTempProfile? = null
    private var localCandidate: Candidate? = null
    /**
     * Holds the elapsed-realtime of the last full local scan. A scan runs only when the profile
     * changed or NORMAL_CACHE_INTERVAL_MS has passed.
     */
    private var lastLocalScanMs = -5000L

    /**
     * Holds the zone chosen by the last privileged scan. Later calls re-read only that zone until
     * it fails the filters; it is then cleared so a rescan happens.
     */
    private var privilegedCandidate: Candidate? = null
    /**
     * Both fields are written inside privilegedLock. A zero timestamp means no read has happened
     * yet, which bypasses the cache check.
     */
    @Volatile
    private var lastPrivilegedReadMs = 0L
    @Volatile
    private var lastPrivilegedReading: Reading? = null

    /**
     * One scored thermal zone. value is the normalized temperature and zoneName is the sysfs
     * directory name used for re-reads. reason tells "matched" apart from the unmatched fallback
     * when the source prefix is built.
     */
    private data class Candidate(
        val value: Float,
        val type: String,
        val zoneName: String,
        val score: Int,
        val raw: Float,
        val reason: String
    )

    /**
     * Chosen by currentCpuTempProfile from device identity text. It selects the scoring table, the
     * extra filters, and whether fixed paths are tried; under MTK_DIMENSITY it selects estimation
     * instead of zone reads.
     */
    private enum class CpuTempProfile {
        STRICT_CPU_SOC,
        XIAOMI_QUALCOMM,
        VIVO_IQOO_269,
        MTK_DIMENSITY
    }

    /**
     * A non-null privileged result always wins. Otherwise the local path runs, so a
     * B9xShizukuManager that is not ready and a failed shell read both fall through to it.
     */
    fun readCpuTemperature(context: Context, state: B9xDeviceState): Reading? {
        readAuthorizedCpuTemperature(context)?.let { reading ->
            return reading
        }

        return readLocalCpuTemperature(context, state)
    }

    /**
     * Returns null without touching the privileged cache when B9xShizukuManager.isReady() is
     * false. Under MTK_DIMENSITY the reading is raised to the battery-based floor.
     */
    fun readAuthorizedCpuTemperature(context: Context): Reading? {
        if (B9xShizukuManager.isReady()) {
            readPrivilegedThermal(context)?.let { reading ->
                return enforceMtkAboveBattery(context, reading, currentCpuTempProfile())
            }
        }
        return null
    }

    fun readLocalCpuTemperature(context: Context, state: B9xDeviceState): Reading? {
        val profile = currentCpuTempProfile()
        // MTK_DIMENSITY never reads thermal zones here. It returns the battery-based estimate,
        // which is null only when no battery temperature is available.
        return if (profile == CpuTempProfile.MTK_DIMENSITY) {
            readMtkEstimatedCpuTemp(context, state)
        } else {
            readThermalZoneTemp(context, profile)
        }
    }

    // Without access to the CPU sensors, estimate from the battery temperature and the cooler's state.
    private fun readMtkEstimatedCpuTemp(context: Context, state: B9xDeviceState): Reading? {
        val batteryTemp = readBatteryTemp(context) ?: return null
        // Worked case: a battery at 30 gives a baseline of 44. With cooling running at rpm 3250,
        // coldRunLevel 87.5 and coldTemperature 20, the code subtracts 1.0, 0.9 and 1.2, giving
        // 40.9; the floor of battery + 12 then lifts this to 42. With cooling off, the result is
        // 47.
        val baseline = batteryTemp + 14f
        val cpuTemp = (if (state.coolingRunning) {
            val fanOffset = (state.rpm / 6500f * 2.0f).coerceIn(0f, 2.0f)
            val coldOffset = (state.coldRunLevel / 175f * 1.8f).coerceIn(0f, 1.8f)
            // Only a cold-side temperature below the battery temperature lowers the estimate. It
            // takes 0.12 per degree of gap, capped at 3, so the three offsets together remove at
            // most 6.8 degrees.
            val coldFloorOffset = state.coldTemperature?.let { coldTemp ->
                if (coldTemp < batteryTemp) ((batteryTemp - coldTemp) * 0.12f).coerceIn(0f, 3.0f) else 0f
            } ?: 0f
            (baseline - fanOffset - coldOffset - coldFloorOffset).coerceAtLeast(batteryTemp + 12f)
        } else {
            baseline + 3.0f
        }).coerceIn(25f, 95f)
        // If the clamped estimate falls in a band rejected by isAbnormalCpuTempCandidate, battery
        // + 13 is used instead, clamped to the same 25 to 95 range.
        val safeCpuTemp = if (isAbnormalCpuTempCandidate(cpuTemp)) {
            (batteryTemp + 13f).coerceIn(25f, 95f)
        } else {
            cpuTemp
        }
        return Reading(safeCpuTemp, "MTK估算(权限受限)")
    }

    /**
     * Applies only under MTK_DIMENSITY and only when a battery temperature is available. Example:
     * a battery at 30 gives a floor of 42, so a privileged reading of 38 becomes 42 with a
     * suffixed source, while 45 passes unchanged.
     */
    private fun enforceMtkAboveBattery(
        context: Context,
        temp: Reading,
        profile: CpuTempProfile
    ): Reading {
        if (profile != CpuTempProfile.MTK_DIMENSITY) return temp
        val batteryTemp = readBatteryTemp(context) ?: return temp
        val floorTemp = (batteryTemp + 12f).coerceIn(25f, 95f)
        return if (temp.celsius >= floorTemp) temp else {
            Reading(floorTemp, "${temp.source}+天玑差值保护")
        }
    }

    private fun isTemperatureCreditable(temp: Float): Boolean {
        return temp in 0f..120f
    }

    /**
     * Under localLock the attempts run in order: fixed paths for VIVO_IQOO_269, then a re-read of
     * the cached zone, then a full scan. Once the cached zone is gone, calls return null until
     * NORMAL_CACHE_INTERVAL_MS has passed, so repeated failures do not walk the directory on every
     * call.
     */
    private fun readThermalZoneTemp(context: Context, profile: CpuTempProfile): Reading? {
        synchronized(localLock) {
            readDirectCpuTempPath(profile)?.let { return it }

            val now = SystemClock.elapsedRealtime()
            // Read once here and passed to every suspicion check, so a scan queries the battery
            // broadcast a single time.
            val batteryTemp = readBatteryTemp(context)
            // The cached zone is reused only if it was found under the same profile. It is re-read
            // on every call with no time limit, and any failed read or filter clears it.
            localCandidate?.takeIf { localProfile == profile }?.let { candidate ->
                val raw = runCatching {
                    File("/sys/class/thermal/${candidate.zoneName}/temp").readText()
                }.getOrNull()
                val cached = raw?.let { parseFirstTemperatureNumber(it) }?.let(::normalizeThermalTemp)
                if (cached != null &&
                    isTemperatureCreditable(cached) &&
                    !isAbnormalCpuTempCandidate(cached) &&
                    !isSuspiciousCpuThermalValue(context, cached, candidate.type, profile, false, batteryTemp)
                ) {
                    return Reading(cached, "thermal-cached:${candidate.type}")
                }
                localCandidate = null
            }
            // The first call always scans because localProfile starts null. A change of profile
            // also forces a scan.
            if (localProfile == profile && now - lastLocalScanMs < NORMAL_CACHE_INTERVAL_MS) return null
            localProfile = profile
            lastLocalScanMs = now

            val root = File("/sys/class/thermal")
            // Zones are sorted by name as strings, so thermal_zone10 comes before thermal_zone2.
            // An unreadable root directory yields null.
            val zones = root.listFiles { file ->
                file.isDirectory && file.name.startsWith("thermal_zone")
            }?.sortedBy { it.name } ?: return null

            val candidates = buildList {
                zones.forEach { zone ->
                    val type = runCatching { File(zone, "type").readText().trim() }.getOrNull() ?: return@forEach
                    val tempRaw = runCatching { File(zone, "temp").readText().trim() }.getOrNull() ?: return@forEach
                    val numeric = parseFirstTemperatureNumber(tempRaw) ?: return@forEach
                    val temp = normalizeThermalTemp(numeric)
                    if (isTemperatureCreditable(temp) &&
                        !isAbnormalCpuTempCandidate(temp) &&
                        !isSuspiciousCpuThermalValue(context, temp, type, profile, false, batteryTemp)
                    ) {
                        val score = thermalZonePriorityScore(type, profile)
                        // Zones scoring zero are dropped, except under VIVO_IQOO_269. There, a
                        // type that isClearlyNonCpuThermalZone does not reject is kept at score
                        // 18, which is below every matched score, so it wins only when nothing
                        // matched.
                        if (score > 0) {
                            add(Candidate(temp, type, zone.name, score, numeric, "matched"))
                        } else if (profile == CpuTempProfile.VIVO_IQOO_269 && !isClearlyNonCpuThermalZone(type)) {
                            add(Candidate(temp, type, zone.name, 18, numeric, "fallback_unknown"))
                        }
                    }
                }
            }
            // The highest score wins, then the higher temperature. For example, two zones scoring
            // 130 that read 41 and 44 give 44. Among fully equal candidates the earlier one is
            // kept, and the winner becomes the cached zone.
            val best = candidates.maxWithOrNull(compareBy<Candidate> { it.score }.thenBy { it.value }) ?: return null
            localCandidate = best
            val prefix = when (profile) {
                CpuTempProfile.MTK_DIMENSITY -> "thermal-mtk"
                CpuTempProfile.XIAOMI_QUALCOMM -> "thermal-xiaomi-qualcomm"
                CpuTempProfile.VIVO_IQOO_269 -> if (best.reason == "fallback_unknown") "thermal-vivo269-fallback" else "thermal-vivo269"
                CpuTempProfile.STRICT_CPU_SOC -> "thermal-strict"
            }
            return Reading(best.value, "$prefix:${best.type}")
        }
    }

    /**
     * Only VIVO_IQOO_269 uses this list. Paths are tried in order, and the first whose text parses
     * and passes the range and fixed-value filters wins. The battery-proximity check is not
     * applied here, and nothing is cached.
     */
    private fun readDirectCpuTempPath(profile: CpuTempProfile): Reading? {
        if (profile != CpuTempProfile.VIVO_IQOO_269) return null
        val knownPaths = listOf(
            "/proc/cpu_temp",
            "/sys/htc/cpu_temp",
            "/proc/mtktz/mtktscpu",
            "/sys/class/thermal/thermal_zone9/temp",
            "/sys/devices/virtual/thermal/thermal_zone9/temp",
            "/sys/class/thermal/thermal_zone4/temp",
            "/sys/devices/virtual/thermal/thermal_zone4/temp",
            "/sys/class/hwmon/hwmon0/device/temp1_input",
            "/sys/devices/system/cpu/cpu0/cpufreq/cpu_temp",
            "/sys/devices/system/cpu/cpu0/cpufreq/FakeShmoo_cpu_temp",
            "/sys/class/i2c-adapter/i2c-4/4-004c/temperature",
            "/sys/devices/platform/omap/omap_temp_sensor.0/temperature",
            "/sys/devices/platform/tegra_tmon/temp1_input",
            "/sys/devices/platform/tegra-i2c.3/i2c-4/4-004c/temperature",
            "/sys/devices/platform/tegra-i2c.3/i2c-4/4-004c/ext_temperature",
            "/sys/devices/platform/tegra-tsensor/tsensor_temperature",
            "/sys/kernel/debug/tegra_thermal/temp_tj",
            "/sys/devices/platform/s5p-tmu/temperature",
            "/sys/devices/platform/s5p-tmu/curr_temp"
        )
        for (path in knownPaths) {
            val raw = runCatching { File(path).readText().trim() }.getOrNull() ?: continue
            val value = parseFirstTemperatureNumber(raw) ?: continue
            val temp = normalizeThermalTemp(value)
            if (isTemperatureCreditable(temp) && !isAbnormalCpuTempCandidate(temp)) {
                return Reading(temp, "direct-vivo269:$path")
            }
        }
        return null
    }

    /**
     * While the last result is fresh, it is returned from cache. Otherwise the cached zone is
     * re-read with one shell cat, and only if that fails does the script scan every zone. The
     * timestamp is set before reading, so a failed or empty attempt also holds off retries for
     * NORMAL_CACHE_INTERVAL_MS.
     */
    private fun readPrivilegedThermal(context: Context): Reading? {
        synchronized(privilegedLock) {
            val now = SystemClock.elapsedRealtime()
            val cacheAge = now - lastPrivilegedReadMs
            // Example: a reading 600 ms old is returned as is, and at 1200 ms it is refreshed.
            // After a null result the wait is 5000 ms instead.
            val intervalMs = if (lastPrivilegedReading != null) FALLBACK_RECHECK_INTERVAL_MS else NORMAL_CACHE_INTERVAL_MS
            if (lastPrivilegedReadMs > 0L && cacheAge < intervalMs) {
                return lastPrivilegedReading
            }
            lastPrivilegedReadMs = now
            val batteryTemp = readBatteryTemp(context)

            privilegedCandidate?.let { candidate ->
                if (candidate.zoneName.matches(Regex("thermal_zone[0-9]+"))) {
                    val tempOutput = B9xShizukuManager.executeShellForOutput(
                        "cat /sys/class/thermal/${candidate.zoneName}/temp",
                        2500
                    )
                    val cachedTemp = tempOutput?.let { parseFirstTemperatureNumber(it) }?.let(::normalizeThermalTemp)
                    // The privileged path always judges values with STRICT_CPU_SOC and privileged
                    // = true, whatever the device profile is.
                    if (cachedTemp != null &&
                        cachedTemp in MIN_CPU_TEMP_C..MAX_CPU_TEMP_C &&
                        !isAbnormalCpuTempCandidate(cachedTemp) &&
                        !isSuspiciousCpuThermalValue(context, cachedTemp, candidate.type, CpuTempProfile.STRICT_CPU_SOC, true, batteryTemp)
                    ) {
                        return Reading(cachedTemp, "shizuku:${candidate.type}").also {
                            lastPrivilegedReading = it
                        }
                    }
                }
                // Reached when the cached zone is unreadable or rejected. Both fields are cleared,
                // so a failed scan below leaves no stale reading behind.
                privilegedCandidate = null
                lastPrivilegedReading = null
            }

            val script = buildString {
                append("for z in /sys/class/thermal/thermal_zone*; do ")
                append("if [ -r \"\$z/type\" ] && [ -r \"\$z/temp\" ]; then ")
                append("read -r t < \"\$z/type\"; ")
                append("read -r v < \"\$z/temp\"; ")
                append("echo \"\${z##*/}|\$t|\$v\"; ")
                append("fi; done")
            }
            // A null output and a blank output both clear the cached reading and return null; the
            // timestamp has already been updated by then.
            val output = B9xShizukuManager.executeShellForOutput(
                script,
                2500
            ) ?: run {
                lastPrivilegedReading = null
                return null
            }
            if (output.isBlank()) {
                lastPrivilegedReading = null
                return null
            }

            // Drops lines with fewer than three fields, non-numeric values, non-positive
            // rootThermalScore, values outside MIN_CPU_TEMP_C..MAX_CPU_TEMP_C, fixed-value bands
            // or suspicious SoC readings. The rest are ranked by score, then by temperature.
            val candidate = output.lineSequence()
                .mapNotNull { line ->
                    val parts = line.split('|')
                    if (parts.size < 3) return@mapNotNull null
                    val zoneName = parts[0].trim()
                    val type = parts[1].trim()
                    val raw = parseFirstTemperatureNumber(parts[2].trim()) ?: return@mapNotNull null
                    val temp = normalizeThermalTemp(raw)
                    val score = rootThermalScore(type)
                    if (score <= 0 || temp !in MIN_CPU_TEMP_C..MAX_CPU_TEMP_C || isAbnormalCpuTempCandidate(temp)) {
                        return@mapNotNull null
                    }
                    if (isSuspiciousCpuThermalValue(context, temp, type, CpuTempProfile.STRICT_CPU_SOC, true, batteryTemp)) {
                        return@mapNotNull null
                    }
                    Candidate(temp, type, zoneName, score, raw, "shizuku")
                }
                .toList()
                .maxWithOrNull(compareBy<Candidate> { it.score }.thenBy { it.value })
            // Stored even when null, so the next refresh with no candidate goes straight to the
            // full scan.
            privilegedCandidate = candidate
            return candidate?.let { Reading(it.value, "shizuku:${it.type}") }.also {
                lastPrivilegedReading = it
            }
        }
    }

    /**
     * The first matching test wins, so identity text that matches several tests is classed
     * MTK_DIMENSITY before XIAOMI_QUALCOMM, which is checked before VIVO_IQOO_269.
     */
    private fun currentCpuTempProfile(): CpuTempProfile {
        return when {
            isMtkDimensityDevice() -> CpuTempProfile.MTK_DIMENSITY
            isXiaomiRedmiPocoQualcommDevice() -> CpuTempProfile.XIAOMI_QUALCOMM
            isVivoIqooDevice() -> CpuTempProfile.VIVO_IQOO_269
            else -> CpuTempProfile.STRICT_CPU_SOC
        }
    }

    /**
     * True only when a brand keyword and a chip keyword both appear in the joined identity text.
     * Matching is by substring, so a keyword inside a longer word also counts.
     */
    private fun isXiaomiRedmiPocoQualcommDevice(): Boolean {
        val deviceText = buildDeviceIdentityText()
        return (deviceText.contains("xiaomi") || deviceText.contains("redmi") || deviceText.contains("poco")) &&
            (deviceText.contains("qualcomm") || deviceText.contains("snapdragon") ||
                deviceText.contains("qcom") || deviceText.contains("qti") ||
                deviceText.contains("lahaina") || deviceText.contains("taro") ||
                deviceText.contains("kalama") || deviceText.contains("pineapple") ||
                deviceText.contains("sun") || deviceText.contains("waipio"))
    }

    /**
     * Uses only five Build fields, not the BOARD, HARDWARE or SoC fields that
     * buildDeviceIdentityText adds. "i qoo" catches the spelling with a space.
     */
    private fun isVivoIqooDevice(): Boolean {
        val deviceText = listOf(Build.BRAND, Build.MANUFACTURER, Build.MODEL, Build.DEVICE, Build.PRODUCT)
            .joinToString(" ") { it.orEmpty() }
            .lowercase(Locale.US)
        return deviceText.contains("vivo") ||
            deviceText.contains("iqoo") ||
            deviceText.contains("i qoo")
    }

    private fun isMtkDimensityDevice(): Boolean {
        val deviceText = buildDeviceIdentityText()
        // The regex matches a standalone token of mt followed by four or five digits, such as
        // mt6983.
        return deviceText.contains("mediatek") ||
            deviceText.contains("dimensity") ||
            deviceText.contains("mtk") ||
            Regex("""\bmt\d{4,5}\b""").containsMatchIn(deviceText)
    }

    /**
     * Lowercased with Locale.US so that keyword matching does not depend on the device locale.
     * Null Build fields become empty strings.
     */
    private fun buildDeviceIdentityText(): String {
        val fields = mutableListOf(
            Build.BRAND,
            Build.MANUFACTURER,
            Build.MODEL,
            Build.DEVICE,
            Build.PRODUCT,
            Build.BOARD,
            Build.HARDWARE
        )
        // SOC_MANUFACTURER and SOC_MODEL are read only on API 31 and later, and runCatching turns
        // any failure while reading them into an empty field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            fields += runCatching { Build.SOC_MANUFACTURER }.getOrDefault("")
            fields += runCatching { Build.SOC_MODEL }.getOrDefault("")
        }
        return fields.joinToString(" ") { it.orEmpty() }.lowercase(Locale.US)
    }

    /**
     * Returns true for readings to reject even though they passed the range checks. The type is
     * lowercased and stripped to letters and digits, so "soc-thermal" becomes "socthermal", which
     * is SoC-like and not CPU-like. Privileged with a battery at 31.2, a value of 31.6 on that
     * type is rejected; 25.0 is rejected whatever the battery reads. Every caller here passes
     * batteryTemp explicitly.
     */
    private fun isSuspiciousCpuThermalValue(
        context: Context,
        temp: Float,
        type: String,
        profile: CpuTempProfile,
        privileged: Boolean,
        batteryTemp: Float? = readBatteryTemp(context)
    ): Boolean {
        val lowerType = type.lowercase(Locale.US).filter { it.isLetterOrDigit() }
        val isCpuLike = lowerType.contains("cpu") || lowerType.contains("cpuss") || lowerType.contains("cpucluster") || lowerType.contains("prime") ||
            lowerType.contains("big") || lowerType.contains("little") ||
            lowerType.contains("gold") || lowerType.contains("silver") ||
            lowerType.contains("cluster") || lowerType.contains("core")
        val isSocLike = lowerType.contains("soc") || lowerType.contains("tsens") ||
            lowerType.contains("aoss") || lowerType.contains("ap") ||
            lowerType.contains("msm") || lowerType.contains("qcom") || lowerType.contains("qti")

        // Unprivileged XIAOMI_QUALCOMM readings near 25 are rejected for any zone type, CPU-like
        // ones included.
        if (!privileged && profile == CpuTempProfile.XIAOMI_QUALCOMM && temp in 24.5f..25.5f) {
            return true
        }
        if (privileged && isSocLike && !isCpuLike && temp in 24.5f..25.5f) {
            return true
        }
        // CPU-like types are never rejected by the battery-proximity test.
        if (batteryTemp != null && !isCpuLike) {
            val nearBattery = kotlin.math.abs(temp - batteryTemp) <= 0.8f
            if (!privileged && profile == CpuTempProfile.XIAOMI_QUALCOMM && isSocLike && nearBattery) {
                return true
            }
            if (privileged && isSocLike && nearBattery) {
                return true
            }
        }
        return false
    }

    /**
     * Each keyword is matched two ways: as written against the lowercased type, and compacted
     * against the stripped type when the compact form has at least three characters. So
     * "pa-therm0" matches through "patherm", while "xo" only matches as a raw substring.
     */
    private fun isClearlyNonCpuThermalZone(type: String): Boolean {
        val lowerType = type.lowercase(Locale.US).filter { it.isLetterOrDigit() }
        val nonCpuKeywords = listOf(
            "battery", "batt", "charger", "charge", "usb", "pa_therm",
            "skin", "shell", "board", "tboard", "pmic", "xo",
            "ntc", "modem", "md1", "md2", "wifi", "wlan", "bluetooth",
            "camera", "cam", "flash", "display", "lcd", "panel", "speaker", "audio"
        )
        return nonCpuKeywords.any { keyword ->
            val compactKeyword = keyword.filter { ch -> ch.isLetterOrDigit() }
            type.lowercase(Locale.US).contains(keyword) || (compactKeyword.length >= 3 && lowerType.contains(compactKeyword))
        }
    }

    /**
     * The first matching branch decides the score, and non-CPU types score 0 up front. Example:
     * "cpu-0-0" scores 130 under STRICT_CPU_SOC and 120 under MTK_DIMENSITY. "gpuss-0" scores 72
     * under VIVO_IQOO_269 and 0 under every other profile.
     */
    private fun thermalZonePriorityScore(type: String, profile: CpuTempProfile): Int {
        val lower = type.lowercase(Locale.US).filter { it.isLetterOrDigit() }
        if (isClearlyNonCpuThermalZone(type)) {
            return 0
        }

        return when (profile) {
            CpuTempProfile.MTK_DIMENSITY, CpuTempProfile.VIVO_IQOO_269 -> when {
                lower.contains("mtktscpu") || lower.contains("mtkcpu") -> 125
                lower.contains("cpuquiet") -> 125
                lower.contains("cpu") || lower.contains("cpuss") || lower.contains("cpucluster") -> 120
                lower.contains("little") || lower.contains("big") || lower.contains("prime") ||
                    lower.contains("gold") || lower.contains("silver") -> 110
                lower.contains("core") || lower.contains("cluster") -> 110
                lower.contains("mtktsap") || lower == "ap" || lower.contains("apthermal") ||
                    lower.contains("aptherm") || lower.contains("mtkap") -> 105
                lower.contains("soc") || lower.contains("tsens") || lower.contains("aoss") -> 90
                lower.contains("ddr") || lower.contains("dram") -> 90
                profile == CpuTempProfile.VIVO_IQOO_269 && (lower.contains("gpu") || lower.contains("mali")) -> 72
                profile == CpuTempProfile.VIVO_IQOO_269 && (lower.contains("apu") || lower.contains("vpu") || lower.contains("mdla") || lower.contains("npu") || lower.contains("ai")) -> 65
                lower.contains("skin") || lower.contains("shell") || lower.contains("board") || lower.contains("tboard") -> 38
                lower.contains("quiet") || lower.contains("xo") || lower.contains("pmic") || lower.contains("ntc") -> 38
                lower.contains("therm") || lower.contains("thermal") -> 38
                else -> 0
            }
            CpuTempProfile.STRICT_CPU_SOC, CpuTempProfile.XIAOMI_QUALCOMM -> when {
                lower.contains("cpu") || lower.contains("cpuss") || lower.contains("cpucluster") -> 130
                lower.contains("prime") -> 115
                lower.contains("little") || lower.contains("big") || lower.contains("gold") || lower.contains("silver") -> 115
                lower.contains("core") || lower.contains("cluster") -> 115
                // Under XIAOMI_QUALCOMM a tsens/soc/aoss zone scores 100, but it still ranks below
                // any cpu, prime, cluster or core zone.
                lower.contains("tsens") || lower.contains("soc") || lower.contains("aoss") ->
                    if (profile == CpuTempProfile.XIAOMI_QUALCOMM) 100 else 90
                else -> 0
            }
        }
    }

    /**
     * Unlike thermalZonePriorityScore, points add up across every keyword that matches. Any
     * blocked keyword returns -1000, and the caller's score <= 0 test then drops the zone.
     * Example: "mtktscpu" collects 150 + 130 = 280, "cpu-1-0" gets 130, and "battery" gets -1000.
     */
    private fun rootThermalScore(type: String): Int {
        val lower = type.lowercase(Locale.US).filter { it.isLetterOrDigit() }
        val blocked = listOf(
            "battery", "batt", "charger", "charge", "usb",
            "pmic", "skin", "shell", "board", "tboard",
            "ntc", "xo", "modem", "wifi", "wlan", "bluetooth",
            "video", "display", "camera", "pa-", "pa_", "speaker", "audio"
        )
        // Compacted keywords shorter than three characters, such as "xo" and the "pa" left from
        // "pa-" and "pa_", only match against the unstripped lowercased type.
        if (blocked.any { keyword ->
                val compactKeyword = keyword.filter { ch -> ch.isLetterOrDigit() }
                type.lowercase(Locale.US).contains(keyword) || (compactKeyword.length >= 3 && lower.contains(compactKeyword))
            }
        ) {
            return -1000
        }

        var score = 0
        if (lower.contains("mtktscpu") || lower.contains("mtkcpu")) score += 150
        if (lower.contains("cpu") || lower.contains("cpuss") || lower.contains("cpucluster")) score += 130
        if (lower.contains("prime")) score += 115
        if (lower.contains("big") || lower.contains("little") || lower.contains("gold") || lower.contains("silver")) score += 105
        if (lower.contains("cluster") || lower.contains("core")) score += 100
        if (lower.contains("soc")) score += 90
        if (lower.contains("tsens") || lower.contains("aoss")) score += 85
        if (lower.contains("ap") || lower.contains("msm") || lower.contains("qcom") || lower.contains("qti")) score += 60
        if (lower.contains("a78") || lower.contains("a76") || lower.contains("x1") || lower.contains("x2") || lower.contains("x3") || lower.contains("x4") || lower.contains("x925")) score += 80
        return score
    }

    // Sensors report in varying units (degrees, deci-, milli-degrees...); pick the largest plausible scaling.
    private fun normalizeThermalTemp(raw: Float): Float {
        // Each divisor is tried, and the largest quotient from 15 to 95 wins; failing that, the
        // largest from 0 to 120; failing that, raw is returned unscaled. Examples: 45000 gives 45,
        // 350 gives 35, 900 gives 90 and 150 gives 15. 110 has no quotient in 15..95, so the wide
        // pass returns 110.
        val divisors = floatArrayOf(1f, 10f, 100f, 1000f, 10000f, 100000f)
        val mainRange = divisors
            .map { raw / it }
            .filter { it in 15f..95f }
        if (mainRange.isNotEmpty()) {
            return mainRange.maxOrNull() ?: mainRange.first()
        }

        val wideRange = divisors
            .map { raw / it }
            .filter { it in 0f..120f }
        if (wideRange.isNotEmpty()) {
            return wideRange.maxOrNull() ?: wideRange.first()
        }

        // Reached only for negative raw values or ones above 12,000,000. For example, -5 stays -5,
        // and the callers' range checks then decide.
        return raw
    }

    /**
     * Takes the first decimal number in the text, with an optional sign. For example, "temp 45000"
     * gives 45000 and "-12.5C" gives -12.5, while text with no digits gives null.
     */
    private fun parseFirstTemperatureNumber(text: String): Float? {
        val match = Regex("""-?\d+(?:\.\d+)?""").find(text)
        return match?.value?.toFloatOrNull()
    }

    /**
     * Registering a null receiver returns the sticky battery broadcast without subscribing.
     * EXTRA_TEMPERATURE is in tenths of a degree, so 312 becomes 31.2, and a missing extra yields
     * null.
     */
    private fun readBatteryTemp(context: Context): Float? {
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return null
        val raw = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
        return if (raw == Int.MIN_VALUE) null else raw / 10f
    }

    /**
     * Values within 0.5 of 95, 100, 105 or 125, such as 95.3 or 100.0, are treated as unusable on
     * every path, including the MTK estimate.
     */
    private fun isAbnormalCpuTempCandidate(temp: Float): Boolean {
        return temp in 94.5f..95.5f ||
            temp in 99.5f..100.5f ||
            temp in 104.5f..105.5f ||
            temp in 124.5f..125.5f
    }
}
