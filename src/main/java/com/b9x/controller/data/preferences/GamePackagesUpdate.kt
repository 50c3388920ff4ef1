/*
 * Returns a copy of device-scoped settings in which only the game package string is replaced.
 */
package com.b9x.controller.data.preferences

internal class GamePackagesUpdate(private val packages: String) : (B9xDeviceScopedSettings) -> B9xDeviceScopedSettings {
    override fun invoke(settings: B9xDeviceScopedSettings): B9xDeviceScopedSettings =
        settings.copy(gamePackages = packages)
}
