/*
 * Defers a custom-curve write as a Runnable. When it runs, it passes the stamp, the reply flag,
 * the timeout callback and the points to the repository.
 */
package com.b9x.controller.data

class B9xRepositorySetCustomCurveTask(
    private val stamp: Long,
    private val repository: B9xRepository,
    private val expectReply: Boolean,
    private val onTimeout: () -> Unit,
    private val points: List<Pair<Int, Int>>,
) : Runnable {
    override fun run() {
        B9xRepository.`setCustomCurve$lambda$13`(stamp, repository, expectReply, onTimeout, points)
    }
}
