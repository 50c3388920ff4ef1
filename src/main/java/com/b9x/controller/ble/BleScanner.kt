/*
 * Runs one BLE scan at a time and reports matching devices through callbacks. start first stops
 * any previous scan and records a generation counter. Its callback ignores results once stop has
 * bumped that counter or replaced the callback. A device is accepted when its name matches an
 * accepted name or it advertises an accepted service UUID, and with a target address it must also
 * have that address. A main-looper timeout ends the scan, and names of accepted devices are kept
 * by upper-cased address.
 */
package com.b9x.controller.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import com.b9x.controller.b9x.protocol.B9xUuids
import java.util.Locale
import java.util.UUID

class BleScanner(
    private val adapter: BluetoothAdapter
) {
    companion object {
        /**
         * Default scan length; start clamps any requested timeout to between 1 and 60 seconds.
         */
        private const val SCAN_TIMEOUT_MS = 12_000L

        /** The Bluetooth adapter is absent or disabled. */
        const val ERROR_BLUETOOTH_UNAVAILABLE = -1
        /** A Bluetooth permission is missing or the adapter is in an invalid state. */
        const val ERROR_PERMISSION_OR_STATE = -2
    }

    private val handler = Handler(Looper.getMainLooper())
    private var callback: ScanCallback? = null
    private var timeout: Runnable? = null
    /**
     * Bumped by every stop. Each scan remembers the value at its start and drops callbacks once
     * the value changes.
     */
    private var generation = 0L
    /**
     * Names of accepted devices keyed by upper-cased address, cleared when a new scan starts.
     */
    private val advertisementNames = mutableMapOf<String, String>()

    /**
     * Upper-cases the address to match how entries are stored, so lookup ignores case.
     */
    fun latestAdvertisementName(address: String): String? =
        advertisementNames[address.uppercase(Locale.ROOT)]

    fun start(
        targetAddress: String? = null,
        acceptedNames: Set<String> = B9xUuids.SUPPORTED_NAMES,
        /** Service UUIDs whose advertisement also accepts a device. */
        acceptedServiceUuids: Set<UUID> = emptySet(),
        onFound: (BluetoothDevice) -> Unit,
        onError: (Int) -> Unit,
        onTimeout: () -> Unit,
        timeoutMs: Long = SCAN_TIMEOUT_MS
    ) {
        // Stopping first bumps generation, so session below belongs only to this scan.
        stop()
        val session = generation
        advertisementNames.clear()

        // Read the LE scanner on each scan request so a revoked permission or
        // a disabled adapter is reported through onError instead of throwing.
        val scanner = try {
            adapter.bluetoothLeScanner
        } catch (_: SecurityException) {
            onError(ERROR_PERMISSION_OR_STATE)
            return
        } catch (_: IllegalStateException) {
            onError(ERROR_PERMISSION_OR_STATE)
            return
        }
        if (scanner == null) {
            onError(ERROR_BLUETOOTH_UNAVAILABLE)
            return
        }

        // An unusable target address makes the filter builder throw, and that is reported as a
        // permission or state error.
        val filters = try {
            if (targetAddress.isNullOrBlank()) {
                emptyList()
            } else {
                listOf(ScanFilter.Builder().setDeviceAddress(targetAddress).build())
            }
        } catch (_: IllegalArgumentException) {
            onError(ERROR_PERMISSION_OR_STATE)
            return
        }

        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Drops results from an older scan or from a callback that is no longer the
                // registered one.
                if (session != generation || callback !== this) return
                try {
                    val advertisedName = BleDeviceIdentity.observedName(
                        result.scanRecord?.deviceName,
                        result.device.name
                    )
                    val explicit = targetAddress?.equals(result.device.address, ignoreCase = true) == true
                    val nameAllowed = advertisedName?.let { name ->
                        acceptedNames.any { accepted -> matchesAcceptedName(name, accepted) }
                    } == true
                    val advertisedServices = result.scanRecord
                        ?.serviceUuids
                        .orEmpty()
                        .map { it.uuid }
                    val serviceAllowed = acceptedServiceUuids.isNotEmpty() &&
                        advertisedServices.any { it in acceptedServiceUuids }
                    val nameOrServiceAllowed = nameAllowed || serviceAllowed
                    // For example, a device at the target address with an unmatched name and no
                    // accepted service is rejected. Without a target, the name-or-service test
                    // alone decides.
                    val allowed = if (!targetAddress.isNullOrBlank()) {
                        // With a target address, a matching address alone is not
                        // enough; the name or a service must match as well.
                        explicit && nameOrServiceAllowed
                    } else {
                        nameOrServiceAllowed
                    }
                    if (allowed) {
                        advertisedName?.let { name ->
                            advertisementNames[result.device.address.uppercase(Locale.ROOT)] = name
                        }
                        onFound(result.device)
                    }
                } catch (_: SecurityException) {
                    // Stopping before reporting keeps later results from this callback from
                    // calling onError again.
                    stop()
                    onError(ERROR_PERMISSION_OR_STATE)
                } catch (_: IllegalStateException) {
                    stop()
                    onError(ERROR_PERMISSION_OR_STATE)
                }
            }

            override fun onScanFailed(errorCode: Int) {
                if (session != generation || callback !== this) return
                stop()
                // errorCode is the platform's scan failure code, passed through unchanged.
                onError(errorCode)
            }
        }
        callback = cb
        try {
            scanner.startScan(
                filters,
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                cb
            )
        } catch (_: SecurityException) {
            // Clearing the callback keeps a later stop from calling stopScan for a scan that never
            // started.
            callback = null
            onError(ERROR_PERMISSION_OR_STATE)
            return
        } catch (_: IllegalStateException) {
            callback = null
            onError(ERROR_PERMISSION_OR_STATE)
            return
        }

        timeout = Runnable {
            // Ignored if the scan it belongs to has since been stopped or replaced.
            if (session != generation) return@Runnable
            stop()
            onTimeout()
        }.also { handler.postDelayed(it, timeoutMs.coerceIn(1_000L, 60_000L)) }
    }

    internal fun matchesAcceptedName(advertisedName: String, acceptedName: String): Boolean =
        BleNameMatcher.matches(advertisedName, acceptedName)

    fun stop() {
        // Incrementing first invalidates the current scan's timeout and callbacks, even if the
        // steps below throw or return early.
        generation++
        timeout?.let(handler::removeCallbacks)
        timeout = null
        // With no registered callback there is no scan to stop, but the generation has still
        // advanced.
        val current = callback ?: return
        callback = null
        try {
            adapter.bluetoothLeScanner?.stopScan(current)
        } catch (_: SecurityException) {
            // The Bluetooth permission was revoked; nothing more to stop.
        } catch (_: IllegalStateException) {
            // Bluetooth was switched off while this callback was being stopped.
        }
    }
}
