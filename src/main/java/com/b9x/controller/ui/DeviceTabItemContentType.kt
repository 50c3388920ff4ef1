/*
 * Adapts a per-item content-type function into an index-based lookup over a fixed item list.
 */
package com.b9x.controller.ui

private class DeviceTabItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
