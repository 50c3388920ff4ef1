/*
 * Adapts a per-item contentType function into a lookup by list index over items; index must be in
 * range.
 */
package com.b9x.controller.ui

private class MotionTypeItemContentType(
    private val contentType: (B9xNavAnimationType) -> Any?,
    private val items: List<B9xNavAnimationType>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(
        items[index],
    )
}
