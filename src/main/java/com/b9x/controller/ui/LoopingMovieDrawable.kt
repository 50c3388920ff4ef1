/*
 * Plays an android.graphics.Movie on a loop as a Drawable, scaled to fit its bounds and centred.
 * start() records the start time and calls run(), which invalidates and then reschedules itself
 * about every 33 ms while playing. Each draw derives the frame from elapsed uptime modulo the
 * duration. stop() clears the flag and unschedules the callback, so later draws show frame 0.
 */
package com.b9x.controller.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Movie
import android.graphics.PixelFormat
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.SystemClock

internal class LoopingMovieDrawable(
    private val movie: Movie
) : Drawable(), Animatable, Runnable {
    private var playing = false
    private var started = 0L

    override fun draw(canvas: Canvas) {
        // A non-positive duration falls back to 1000 ms so the modulo below never divides by zero.
        val duration = movie.duration().takeIf { it > 0 } ?: 1000
        if (playing) {
            // For example, 2500 ms elapsed on a 1000 ms movie gives time 500.
            movie.setTime(((SystemClock.uptimeMillis() - started) % duration).toInt())
        } else {
            movie.setTime(0)
        }
        // The smaller ratio is used so the whole frame fits. With 200x100 bounds and a 100x100
        // movie, scale is 1 and the left offset is 50.
        val scale = minOf(
            bounds.width() / movie.width().toFloat(),
            bounds.height() / movie.height().toFloat(),
        )
        val left = bounds.left + (bounds.width() - movie.width() * scale) / 2f
        val top = bounds.top + (bounds.height() - movie.height() * scale) / 2f
        val saved = canvas.save()
        canvas.translate(left, top)
        canvas.scale(scale, scale)
        movie.draw(canvas, 0f, 0f)
        canvas.restoreToCount(saved)
    }

    /**
     * Alpha and color filters are ignored.
     */
    override fun setAlpha(alpha: Int) = Unit
    override fun setColorFilter(colorFilter: ColorFilter?) = Unit
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    override fun getIntrinsicWidth(): Int = movie.width()
    override fun getIntrinsicHeight(): Int = movie.height()

    override fun start() {
        // The guard keeps a second start() from resetting the clock or queueing a duplicate
        // callback.
        if (!playing) {
            playing = true
            started = SystemClock.uptimeMillis()
            run()
        }
    }

    override fun stop() {
        playing = false
        unscheduleSelf(this)
    }

    override fun isRunning(): Boolean = playing

    override fun run() {
        invalidateSelf()
        if (playing) {
            scheduleSelf(this, SystemClock.uptimeMillis() + 33)
        }
    }
}
