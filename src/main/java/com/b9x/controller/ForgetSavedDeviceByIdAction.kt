/*
 * Passes a saved device's id to the view model so it can forget that device.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal fun MainActivity.ForgetSavedDeviceByIdAction(vm: MainViewModel, deviceId: String) {
    vm.forgetSavedDeviceById(deviceId)
}
