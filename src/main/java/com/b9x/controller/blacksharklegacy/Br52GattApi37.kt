/*
 * Opens a Bluetooth LE GATT connection from connection settings, delivering callbacks through a
 * Handler.
 */
package com.b9x.controller.blacksharklegacy

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattConnectionSettings
import android.os.Handler
import java.util.concurrent.Executor

internal object Br52GattApi37 {
    /**
     * LE transport, with opportunistic connection and automatic MTU negotiation both turned off;
     * only autoConnect varies.
     */
    fun settings(autoConnect: Boolean): BluetoothGattConnectionSettings =
        BluetoothGattConnectionSettings.Builder()
            .setTransport(BluetoothDevice.TRANSPORT_LE)
            .setAutoConnectEnabled(autoConnect)
            .setOpportunisticEnabled(false)
            .setAutomaticMtuEnabled(false)
            .build()

    /**
     * The executor posts each callback onto the handler, so callbacks run on that handler's
     * thread.
     */
    fun connect(device: BluetoothDevice, autoConnect: Boolean, callback: BluetoothGattCallback, handler: Handler): BluetoothGatt? =
        device.connectGatt(settings(autoConnect), Executor { command -> handler.post(command) }, callback)
}
