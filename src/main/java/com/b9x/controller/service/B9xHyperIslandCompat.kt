package com.b9x.controller.service

import android.content.Context

/**
 * Detects an installed HyperIsland compatibility helper. The code names no package for it, so any
 * installed package whose name contains "hyperisland" counts.
 */
object B9xHyperIslandCompat {
    fun isInstalled(context: Context): Boolean = runCatching {
        context.packageManager.getInstalledPackages(0).any { it.packageName.contains("hyperisland", ignoreCase = true) }
    }.getOrDefault(false)
}
