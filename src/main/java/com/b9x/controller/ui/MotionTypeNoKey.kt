/*
 * A function that ignores its argument and always returns null.
 */
package com.b9x.controller.ui

private object MotionTypeNoKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
