/*
 * Wraps the activity as a string callback that passes its string to selectActivationMethod.
 */
package com.b9x.controller

internal class SelectActivationMethodReference(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(p1: String) = activity.selectActivationMethod(p1)
}
