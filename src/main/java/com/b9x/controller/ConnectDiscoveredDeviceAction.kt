/*
 * Passes a discovered device's address to the view model so it can connect to it.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal fun MainActivity.ConnectDiscoveredDeviceAction(vm: MainViewModel, address: String) {
    vm.connectDiscoveredDevice(address)
}
