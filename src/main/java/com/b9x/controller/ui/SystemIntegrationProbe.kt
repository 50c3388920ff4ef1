/*
 * Gathers native platform, promoted-post permission, Xiaomi island, Shizuku and HyperIsland checks
 * into one SystemIntegrationSnapshot when it is invoked as a suspending function. On a non-Xiaomi
 * device, every Xiaomi-only check is skipped. Any exception thrown inside runCatching, including
 * one from a null context, switches to a reduced snapshot. That snapshot holds only platform
 * support, the Xiaomi flag and a fixed failure summary, and leaves the remaining fields at the
 * snapshot's defaults.
 */
package com.b9x.controller.ui

import android.content.Context

import com.b9x.controller.service.B9xHyperIslandCompat
import com.b9x.controller.service.B9xHyperOsIslandSupport
import com.b9x.controller.service.B9xNativeIslandSupport

import kotlinx.coroutines.CoroutineScope

internal class SystemIntegrationProbe(private val context: Context?) : suspend (CoroutineScope) -> SystemIntegrationSnapshot {
    override suspend fun invoke(scope: CoroutineScope): SystemIntegrationSnapshot = runCatching {
        // When this is false, every Xiaomi-only check is skipped. focusProtocol becomes 0 and
        // those flags become false.
        val xiaomi = B9xHyperOsIslandSupport.isXiaomiDevice()
        // context!! throws on a null context, and runCatching turns that into the fallback
        // snapshot. The later calls can pass context without !! because of the smart cast from
        // that check.
        SystemIntegrationSnapshot(
            nativePlatform = B9xNativeIslandSupport.platformSupported(),
            nativePermission = B9xNativeIslandSupport.canPostPromoted(context!!),
            xiaomi = xiaomi,
            focusProtocol = if (xiaomi) B9xHyperOsIslandSupport.protocolVersion(context) else 0,
            islandCapable = xiaomi && B9xHyperOsIslandSupport.supportsIsland(),
            shizukuInstalled = xiaomi && B9xHyperOsIslandSupport.isShizukuInstalled(context),
            shizukuRunning = xiaomi && B9xHyperOsIslandSupport.isShizukuRunning(),
            shizukuPermission = xiaomi && B9xHyperOsIslandSupport.hasShizukuPermission(),
            hyperIslandInstalled = xiaomi && B9xHyperIslandCompat.isInstalled(context),
            helperSummary = if (xiaomi) B9xHyperOsIslandSupport.helperSummary(context) else "非 Xiaomi 设备"
        )
    }.getOrElse {
        // These two calls run outside runCatching, so an exception from either one propagates to
        // the caller.
        SystemIntegrationSnapshot(
            nativePlatform = B9xNativeIslandSupport.platformSupported(),
            xiaomi = B9xHyperOsIslandSupport.isXiaomiDevice(),
            helperSummary = "能力检测失败，可稍后重新进入页面刷新"
        )
    }
}
