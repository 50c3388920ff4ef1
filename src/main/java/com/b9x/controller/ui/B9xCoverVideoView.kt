/*
 * Plays a looping, muted video on a TextureView and fades it in once the first frame renders.
 * Whether it plays is decided by shouldPlay, which combines the caller's flag, attachment, view
 * and window visibility, and screen interactivity. Lifecycle and visibility callbacks and screen
 * on/off broadcasts all funnel into updatePlayback. ensurePlayer builds a MediaPlayer only when a
 * URI, a surface texture and permission to play all exist. releasePlayer tears it down on URI
 * change, surface loss, detach or release, and the video and view sizes feed a matrix that crops
 * or letterboxes about the centre.
 */
package com.b9x.controller.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Matrix
import android.graphics.Outline
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.os.PowerManager
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewOutlineProvider
import androidx.core.content.ContextCompat

/**
 * Plays a muted, looping video through a [TextureView], either center-cropped or
 * fit-centered. The first decoded frame is revealed only once it is painted to the
 * texture; before that the view stays transparent.
 */
internal class B9xCoverVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : TextureView(context, attrs), TextureView.SurfaceTextureListener {

    /** Invoked when video playback fails. */
    var onPlaybackError: (() -> Unit)? = null

    private var sourceUri: Uri? = null
    private var mediaPlayer: MediaPlayer? = null
    private var mediaSurface: Surface? = null
    private var videoWidth = 0
    private var videoHeight = 0
    private var playerPrepared = false
    private var firstFrameRevealed = false
    private var fitCenter = false

    private var screenReceiverRegistered = false
    private var playbackEnabled = true

    /**
     * Screen on/off changes isInteractive, which shouldPlay reads, so playback is re-evaluated on
     * each broadcast.
     */
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) { updatePlayback() }
    }

    private fun shouldPlay(): Boolean {
        if (!playbackEnabled || !isAttachedToWindow || !isShown || windowVisibility != VISIBLE) return false
        // If no PowerManager is returned, the screen is treated as interactive.
        return context.getSystemService(PowerManager::class.java)?.isInteractive ?: true
    }
    fun setFitCenter(enabled: Boolean) {
        fitCenter = enabled
        applyCenterCropTransform()
    }

    fun setPlaybackEnabled(enabled: Boolean) {
        playbackEnabled = enabled
        updatePlayback()
    }

    private fun updatePlayback() {
        if (shouldPlay()) {
            ensurePlayer()
            // Before preparation finishes, the prepared listener starts playback itself instead.
            if (playerPrepared) runCatching { mediaPlayer?.start() }
        } else if (playerPrepared) {
            runCatching { mediaPlayer?.pause() }
        }
    }

    private var cornerRadiusPx = 0f

    init {
        surfaceTextureListener = this
        isOpaque = false
        // Combined with the non-opaque texture, the view stays fully transparent until the first
        // frame is revealed.
        alpha = 0f
        // Clip the video texture to a rounded rectangle.
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), cornerRadiusPx)
            }
        }
        clipToOutline = true
    }

    fun setCornerRadius(radiusPx: Float) {
        if (cornerRadiusPx == radiusPx) return
        cornerRadiusPx = radiusPx.coerceAtLeast(0f)
        invalidateOutline()
    }

    fun setVideoUri(uri: Uri?) {
        // The same URI never restarts the video; it only builds a player if none exists, for
        // example after the surface was recreated.
        if (sourceUri == uri) {
            ensurePlayer()
            return
        }
        sourceUri = uri
        releasePlayer()
        // The alpha and flags are reset so the new video fades in from transparent.
        prepareForFirstFrame()
        ensurePlayer()
    }

    fun release() {
        sourceUri = null
        releasePlayer()
    }

    private fun ensurePlayer() {
        // Each guard returns silently. The call is retried from surface-available, attach and
        // visibility callbacks, and an existing player is never replaced.
        if (!shouldPlay()) return
        val uri = sourceUri ?: return
        val texture = surfaceTexture ?: return
        if (mediaPlayer != null) return
        val surface = Surface(texture).also { mediaSurface = it }
        val player = MediaPlayer()
        mediaPlayer = player
        // Any exception during setup discards the half-built player and reports through
        // onPlaybackError.
        runCatching {
            player.setSurface(surface)
            player.setDataSource(context, uri)
            player.isLooping = true
            player.setVolume(0f, 0f)
            player.setOnVideoSizeChangedListener { _, width, height ->
                videoWidth = width
                videoHeight = height
                applyCenterCropTransform()
            }
            player.setOnPreparedListener {
                playerPrepared = true
                videoWidth = it.videoWidth
                videoHeight = it.videoHeight
                applyCenterCropTransform()
                // The state is re-checked because visibility may have changed during the
                // asynchronous prepare.
                if (shouldPlay()) runCatching { it.start() }
            }
            player.setOnInfoListener { _, what, _ ->
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) revealFirstFrame()
                false
            }
            player.setOnErrorListener { _, _, _ ->
                onPlaybackError?.invoke()
                // Returning true marks the error as handled, so MediaPlayer does not also fire a
                // completion callback.
                true
            }
            player.prepareAsync()
        }.onFailure {
            releasePlayer()
            onPlaybackError?.invoke()
        }
    }

    private fun prepareForFirstFrame() {
        animate().cancel()
        alpha = 0f
        playerPrepared = false
        firstFrameRevealed = false
    }

    private fun revealFirstFrame() {
        // Both the info listener and onSurfaceTextureUpdated call this, so only the first call
        // fades the view in.
        if (firstFrameRevealed) return
        firstFrameRevealed = true
        post {
            // The posted block runs later and is skipped if the view was detached in the meantime.
            if (!isAttachedToWindow) return@post
            animate()
                .cancel()
            animate().alpha(1f).setDuration(120L).start()
        }
    }

    private fun applyCenterCropTransform() {
        // The transform needs both the view size and the video size, and it reruns from the size,
        // prepare and surface callbacks until both are known.
        if (width <= 0 || height <= 0 || videoWidth <= 0 || videoHeight <= 0) return
        val viewAspect = width.toFloat() / height.toFloat()
        val videoAspect = videoWidth.toFloat() / videoHeight.toFloat()
        val scaleX: Float
        val scaleY: Float
        // The texture is stretched to the view by default, so one axis is rescaled. For example,
        // with a 1000x500 view (aspect 2.0) and 1920x1080 video (1.778), crop mode gives scaleY
        // 1.125, trimming top and bottom, while fit mode gives scaleX 0.889, adding side bars.
        if (fitCenter && videoAspect > viewAspect || !fitCenter && !(videoAspect > viewAspect)) {
            scaleX = 1f
            scaleY = viewAspect / videoAspect
        } else {
            scaleX = videoAspect / viewAspect
            scaleY = 1f
        }
        val matrix = Matrix().apply {
            // Scaling about the centre keeps any cropping or bars symmetric.
            setScale(scaleX, scaleY, width / 2f, height / 2f)
        }
        setTransform(matrix)
    }

    private fun releasePlayer() {
        val player = mediaPlayer
        // mediaPlayer is cleared first, and each teardown step is wrapped separately so one
        // failure does not skip the rest.
        mediaPlayer = null
        runCatching { player?.setSurface(null) }
        runCatching { player?.stop() }
        runCatching { player?.reset() }
        runCatching { player?.release() }
        runCatching { mediaSurface?.release() }
        mediaSurface = null
        videoWidth = 0
        videoHeight = 0
        playerPrepared = false
        firstFrameRevealed = false
        animate().cancel()
        // The view is hidden so the next player starts from transparent.
        alpha = 0f
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        ensurePlayer()
        applyCenterCropTransform()
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        applyCenterCropTransform()
        invalidateOutline()
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        releasePlayer()
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        // This is a fallback reveal for when no rendering-start info event arrives but frames are
        // being drawn.
        if (playerPrepared && mediaPlayer?.isPlaying == true) revealFirstFrame()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        applyCenterCropTransform()
        invalidateOutline()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The flag prevents a second registration if the view is attached again without a detach.
        if (!screenReceiverRegistered) {
            ContextCompat.registerReceiver(
                context,
                screenReceiver,
                IntentFilter().apply {
                    addAction(Intent.ACTION_SCREEN_OFF)
                    addAction(Intent.ACTION_SCREEN_ON)
                },
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            screenReceiverRegistered = true
        }
        updatePlayback()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        updatePlayback()
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        updatePlayback()
    }

    override fun onDetachedFromWindow() {
        if (screenReceiverRegistered) {
            // Unregistering is wrapped in runCatching so that a failure there still lets the flag
            // be cleared and the player be released.
            runCatching { context.unregisterReceiver(screenReceiver) }
            screenReceiverRegistered = false
        }
        releasePlayer()
        super.onDetachedFromWindow()
    }
}
