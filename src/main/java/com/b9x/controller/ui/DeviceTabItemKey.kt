package com.b9x.controller.ui

/** Key for row [index], taken from its item in [items] by [key]. */
private class DeviceTabItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException if index is outside items.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
