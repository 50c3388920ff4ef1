/*
 * Writes all navigation and motion settings into the given preferences in one pass. The animation
 * switch also sets an inverse reduce-motion key, the three durations are clamped, and the three
 * animation type strings are stored without checks.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun writeMotionSettings(
    preferences: MutablePreferences,
    animationEnabled: Boolean,
    listAnimationEnabled: Boolean,
    predictiveBackEnabled: Boolean,
    popEnterFromRight: Boolean,
    transitionAnimType: String,
    popTransitionAnimType: String,
    predictivePopAnimType: String,
    transitionAnimDuration: Int,
    popTransitionAnimDuration: Int,
    predictivePopAnimDuration: Int,
) {
    preferences[B9xPreferences.Keys.ANIMATION_ENABLED] = animationEnabled
    // Keeps reduce motion the exact opposite of the animation flag, so turning animation off
    // stores reduce motion as true.
    preferences[B9xPreferences.Keys.REDUCE_MOTION] = !animationEnabled
    preferences[B9xPreferences.Keys.LIST_ANIMATION_ENABLED] = listAnimationEnabled
    preferences[B9xPreferences.Keys.PREDICTIVE_BACK_ENABLED] = predictiveBackEnabled
    preferences[B9xPreferences.Keys.POP_ENTER_FROM_RIGHT] = popEnterFromRight
    // Type strings are not checked against any list, so an unknown name is saved exactly as given.
    preferences[B9xPreferences.Keys.TRANSITION_ANIM_TYPE] = transitionAnimType
    preferences[B9xPreferences.Keys.POP_TRANSITION_ANIM_TYPE] = popTransitionAnimType
    preferences[B9xPreferences.Keys.PREDICTIVE_POP_ANIM_TYPE] = predictivePopAnimType
    // Each duration is clamped to 0..1200 ms, so 1500 is saved as 1200 and -50 as 0.
    preferences[B9xPreferences.Keys.TRANSITION_ANIM_DURATION] = transitionAnimDuration.coerceIn(0, 1200)
    preferences[B9xPreferences.Keys.POP_TRANSITION_ANIM_DURATION] = popTransitionAnimDuration.coerceIn(0, 1200)
    preferences[B9xPreferences.Keys.PREDICTIVE_POP_ANIM_DURATION] = predictivePopAnimDuration.coerceIn(0, 1200)
}
