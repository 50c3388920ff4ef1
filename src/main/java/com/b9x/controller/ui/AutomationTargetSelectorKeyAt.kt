/*
 * Turns a per-item key function into an index-based key lookup.
 */
package com.b9x.controller.ui

private class AutomationTargetSelectorKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
