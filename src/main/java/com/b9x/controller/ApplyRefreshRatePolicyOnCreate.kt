/*
 * Runs MainActivity's refresh rate policy, with no settings passed in.
 */
package com.b9x.controller

internal fun MainActivity.ApplyRefreshRatePolicyOnCreate() {
    applyRefreshRatePolicy()
}
