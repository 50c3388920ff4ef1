/*
 * Turns on MainActivity's immersive gesture bar by passing true.
 */
package com.b9x.controller

internal fun MainActivity.ApplyImmersiveGestureBarOnStartup() {
    applyImmersiveGestureBar(true)
}
