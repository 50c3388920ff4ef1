/*
 * Holds an app's display label and package name as one value.
 */
package com.b9x.controller.ui

internal data class LaunchableApp(val label: String, val packageName: String)
