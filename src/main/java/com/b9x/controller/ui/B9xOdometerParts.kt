/*
 * Holds a number's text as prefix, sign, integer, optional fraction and suffix strings.
 */
package com.b9x.controller.ui

private data class B9xOdometerParts(
    val prefix: String,
    val sign: String,
    val integer: String,
    val fraction: String?,
    val suffix: String,
)
