/*
 * Turns a per-item key function into one that takes a list index into items.
 */
package com.b9x.controller.ui

private class MotionTypeItemKey(
    private val key: (B9xNavAnimationType) -> Any,
    private val items: List<B9xNavAnimationType>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(
        items[index],
    )
}
