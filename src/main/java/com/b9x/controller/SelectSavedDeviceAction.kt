/*
 * Passes a saved device's id to the view model so it can select that device.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal fun MainActivity.SelectSavedDeviceAction(vm: MainViewModel, deviceId: String) {
    vm.selectSavedDevice(deviceId)
}
