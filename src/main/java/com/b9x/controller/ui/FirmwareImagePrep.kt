package com.b9x.controller.ui

import com.b9x.controller.redmagic.RedMagicFirmwareFlashBridge

/**
 * Runs [prepare] and turns anything it throws into a failed result.
 */
internal suspend fun prepareRedMagicFirmwareImageSuspend(
    prepare: () -> Result<RedMagicFirmwareFlashBridge.Image>,
): Result<RedMagicFirmwareFlashBridge.Image> = try {
    prepare()
} catch (e: Throwable) {
    // Anything thrown becomes a failed Result, so callers only need to check the Result.
    Result.failure(e)
}
