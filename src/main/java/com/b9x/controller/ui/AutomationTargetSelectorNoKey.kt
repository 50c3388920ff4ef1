/*
 * Key function that returns null for every item it is given.
 */
package com.b9x.controller.ui

private object AutomationTargetSelectorNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
