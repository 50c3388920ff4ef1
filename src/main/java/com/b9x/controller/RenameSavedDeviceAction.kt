/*
 * Passes a saved device's id and a new name, which may be null, to the view model.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal fun MainActivity.RenameSavedDeviceAction(vm: MainViewModel, deviceId: String, name: String?) {
    vm.renameSavedDevice(deviceId, name)
}
