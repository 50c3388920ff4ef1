/*
 * Passes a saved device's id to the view model so it can make that device the default.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal fun MainActivity.SetDefaultSavedDeviceAction(vm: MainViewModel, deviceId: String) {
    vm.setDefaultSavedDevice(deviceId)
}
