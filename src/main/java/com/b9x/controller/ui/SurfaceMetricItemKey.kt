/*
 * Turns a per-item key function into an index-based key lookup over items.
 */
package com.b9x.controller.ui

private class SurfaceMetricItemKey(
    private val key: (Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
