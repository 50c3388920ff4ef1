/*
 * Shows one media item as a still image, an animated image or a video, and shows the fallback
 * resource until decoding finishes. setMedia stores the source and fallback and calls load. load
 * puts a fallback ImageView in place at once, then decodes on the IO dispatcher. The decoded
 * drawable replaces the image, and for video a B9xCoverVideoView is stacked on top. updatePlayback
 * is the one place that starts or stops animation and video, and it runs on attach, on visibility
 * changes, on screen on/off broadcasts and from setPlaybackEnabled. Detaching clears every view,
 * so reattaching reloads, while release turns the view off for good.
 */
package com.b9x.controller.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Movie
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Animatable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.core.net.toUri

import com.b9x.controller.media.B9xDeviceMediaFormat

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class B9xDeviceMediaView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * SupervisorJob keeps one failed load from cancelling the scope. Main.immediate lets results
     * touch views directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var loadJob: Job? = null
    private var image: ImageView? = null
    private var video: B9xCoverVideoView? = null
    private var source: String? = null
    private var fallback = 0
    private var playbackEnabled = true
    private var receiverRegistered = false
    private var released = false

    /**
     * Screen on/off broadcasts rerun updatePlayback, so playback stops while the device is not
     * interactive.
     */
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = updatePlayback()
    }

    fun setMedia(uri: String?, fallbackRes: Int) {
        if (released) return
        // A blank string becomes null, so an empty uri shows only the fallback and is treated the
        // same as null.
        val normalized = uri?.takeIf { it.isNotBlank() }
        // childCount == 0 forces a reload after clearMedia emptied the view, even when the inputs
        // did not change.
        if (normalized != source || fallbackRes != fallback || childCount == 0) {
            source = normalized
            fallback = fallbackRes
            load()
        }
    }

    fun setPlaybackEnabled(enabled: Boolean) {
        playbackEnabled = enabled
        updatePlayback()
    }

    private fun load() {
        clearMedia()
        val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        if (fallback != 0) imageView.setImageResource(fallback)
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        image = imageView
        // With no source, only the fallback image remains and no job is started.
        val target = source ?: return
        loadJob = scope.launch {
            val loaded = withContext(Dispatchers.IO) {
                runCatching { decode(target.toUri()) }.getOrNull()
            }
            // Drops results that are stale: the job was cancelled, the view was released, or
            // setMedia has since switched to another source.
            if (!isActive || released || target != source) return@launch
            loaded ?: return@launch
            loaded.drawable?.let { image?.setImageDrawable(it) }
            if (loaded.kind == B9xDeviceMediaFormat.Kind.VIDEO) {
                val cover = B9xCoverVideoView(context).apply {
                    setFitCenter(true)
                    setPlaybackEnabled(false)
                    // The error callback is posted to the main thread. The identity check tears
                    // down the cover only if it is still the current one, so the still frame or
                    // the fallback image is shown again.
                    onPlaybackError = {
                        post {
                            val host = this@B9xDeviceMediaView
                            if (host.video !== this) return@post
                            host.video?.release()
                            host.video?.let(host::removeView)
                            host.video = null
                            host.updatePlayback()
                        }
                    }
                    setVideoUri(target.toUri())
                }
                addView(cover, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                video = cover
            }
            updatePlayback()
        }
    }

    private fun decode(uri: Uri): Loaded {
        val file = if (uri.scheme == "file") uri.path?.let(::File) else null
        val header = ByteArray(32)
        // An empty stream makes read return -1, which coerceAtLeast(0) turns into an empty header.
        // A null stream gives an IMAGE result with no drawable, so the fallback stays.
        val read = (file?.inputStream() ?: context.contentResolver.openInputStream(uri))
            ?.use { input -> input.read(header) } ?: return Loaded(B9xDeviceMediaFormat.Kind.IMAGE, null)
        // The format is detected from at most 32 header bytes, the resolver MIME type and the last
        // path segment.
        val kind = B9xDeviceMediaFormat.detect(
            header.copyOf(read.coerceAtLeast(0)),
            context.contentResolver.getType(uri),
            uri.lastPathSegment
        )
        if (kind == B9xDeviceMediaFormat.Kind.VIDEO) {
            val retriever = MediaMetadataRetriever()
            val frame = runCatching {
                retriever.setDataSource(context, uri)
                // Below O_MR1 no frame is taken, so a video shows the fallback image until the
                // cover plays.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    retriever.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 720, 720)
                } else null
            }.getOrNull()
            // The retriever is released even when the frame grab failed, and errors from release
            // are ignored.
            retriever.runCatching { release() }
            return Loaded(kind, frame?.let { BitmapDrawable(resources, it) })
        }
        // Non-file URIs are copied into a temporary file that is removed once decoding ends.
        val temp = file ?: File.createTempFile("device-media-", ".image", context.cacheDir)
        return try {
            if (file == null) {
                context.contentResolver.openInputStream(uri)?.use { input ->
                    temp.outputStream().use(input::copyTo)
                }
            }
            // Before P, a GIF that legacyGifWithinBudget accepts is decoded with Movie. In every
            // other case the drawable is null, and B9xSafeImageLoader decodes the file instead.
            val drawable = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P &&
                kind == B9xDeviceMediaFormat.Kind.GIF &&
                B9xDeviceMediaFormat.legacyGifWithinBudget(header.copyOf(read.coerceAtLeast(0)))
            ) @Suppress("DEPRECATION") Movie.decodeFile(temp.absolutePath)?.let(::LoopingMovieDrawable) else null
            Loaded(kind, drawable ?: B9xSafeImageLoader.decodeFile(temp, 960, 1048576L))
        } finally {
            if (file == null) temp.delete()
        }
    }

    private fun updatePlayback() {
        // If no PowerManager is available, the screen is taken to be interactive.
        val active = !released && playbackEnabled && isAttachedToWindow && isShown && windowVisibility == VISIBLE &&
            (context.getSystemService(PowerManager::class.java)?.isInteractive ?: true)
        (image?.drawable as? Animatable)?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                (it as? AnimatedImageDrawable)?.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE
            }
            if (active) {
                if (!it.isRunning) it.start()
            } else it.stop()
        }
        video?.setPlaybackEnabled(active)
    }

    private fun clearMedia() {
        // The job is cancelled first, so a pending result cannot add views after they are removed.
        loadJob?.cancel()
        loadJob = null
        (image?.drawable as? Animatable)?.stop()
        video?.release()
        video = null
        image?.setImageDrawable(null)
        image = null
        removeAllViews()
    }

    fun release() {
        // The flag is set before clearing, so setMedia and onAttachedToWindow do nothing from then
        // on. The cancelled scope cannot launch new loads.
        released = true
        clearMedia()
        scope.cancel()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Rebuilds the content that onDetachedFromWindow cleared.
        if (!released && childCount == 0) load()
        if (!released && !receiverRegistered) {
            ContextCompat.registerReceiver(context, screenReceiver, IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF); addAction(Intent.ACTION_SCREEN_ON)
            }, ContextCompat.RECEIVER_NOT_EXPORTED)
            receiverRegistered = true
        }
        updatePlayback()
    }

    override fun onDetachedFromWindow() {
        if (receiverRegistered) {
            // runCatching absorbs a failure if the receiver was already unregistered.
            runCatching { context.unregisterReceiver(screenReceiver) }
            receiverRegistered = false
        }
        // The media is cleared on detach, which leaves childCount at 0 so that the next attach
        // reloads it.
        clearMedia()
        super.onDetachedFromWindow()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        updatePlayback()
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        updatePlayback()
    }

    /**
     * The drawable may be null, in which case the fallback image is kept.
     */
    private data class Loaded(val kind: B9xDeviceMediaFormat.Kind, val drawable: Drawable?)
}
