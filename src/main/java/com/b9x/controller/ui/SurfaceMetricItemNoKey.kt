/*
 * A per-item function that returns null for every pair, whatever its contents.
 */
package com.b9x.controller.ui

private object SurfaceMetricItemNoKey : (Pair<String, String>) -> Any? {
    override fun invoke(item: Pair<String, String>): Any? = null
}
