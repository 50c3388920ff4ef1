/*
 * Adapts a per-item content-type function to the index-based form by reading items[index].
 */
package com.b9x.controller.ui

private class SurfaceMetricItemContentType(
    private val contentType: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
