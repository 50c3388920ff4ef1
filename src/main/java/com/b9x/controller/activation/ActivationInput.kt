/*
 * Checks typed port and code text and splits shell output from its trailing marker line; each
 * function returns null when the input is rejected.
 */
package com.b9x.controller.activation

object ActivationInput {
  fun port(raw: String): Int? {
    val text = raw.trim()
    if (text.any { !it.isDigit() }) return null
    return text.toIntOrNull()?.takeIf { it in 1024..65535 }
  }

  fun code(raw: String): String? = raw.trim().takeIf { it.matches(Regex("[0-9]{6}")) }
  fun shellResult(raw: String, marker: String): String? {
    // For output ending "\nM=0" with marker M, the text before that line is returned; any other
    // exit code gives null.
    val index = raw.lastIndexOf("\n$marker=")
    if (index < 0) return null
    val code = raw.substring(index + marker.length + 2).trim()
    return raw.substring(0, index).takeIf { code == "0" }
  }
}
