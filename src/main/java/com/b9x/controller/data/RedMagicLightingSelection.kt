/*
 * A predicate that matches a key only when store.hasConfig reports a saved config.
 */
package com.b9x.controller.data

import com.b9x.controller.redmagic.RedMagicLightingStore

private class RedMagicLightingSelection(
    private val store: RedMagicLightingStore,
) : (String) -> Boolean {
    override fun invoke(key: String): Boolean {
        return store.hasConfig(key)
    }
}
