/*
 * Asks the view model to stop discovering nearby devices.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal fun MainActivity.StopDeviceDiscoveryAction(vm: MainViewModel) {
    vm.stopDeviceDiscovery()
}
