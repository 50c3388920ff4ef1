package com.b9x.controller.automation

private const val ACCESSIBILITY_FOREGROUND_CONFIRM_MS = 2_500L

/**
 * 2_800 ms is 2.8 s, the same as GAME_SCENE_RELEASE_GRACE_MS.
 */
private const val PAUSED_FOREGROUND_GRACE_MS = 2_800L

private const val FOREGROUND_SHORT_HOLD_MS = 1_400L

private const val GAME_SCENE_RELEASE_GRACE_MS = 2_800L

private const val GAME_RELEASE_MISS_SAMPLES = 3
