/*
 * Builds, shows and updates a floating card that offers to connect to a found device. showFound
 * assembles the view tree and window parameters, attaches the card and keeps its views, phase,
 * name and detail in one Shown record. The show* phase calls change that record, and render
 * rewrites every text from it. Only one card exists at a time: a new show hides the old card, and
 * button handlers check that their record is still the one shown.
 */
package com.b9x.controller.service

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.b9x.controller.data.preferences.B9xConnectionPopupSettings
import com.b9x.controller.i18n.UiStrings
import com.b9x.controller.ui.B9xConnectionPopupMetrics
import com.b9x.controller.ui.B9xConnectionPopupPhase
import com.b9x.controller.ui.B9xCoverVideoView
import com.b9x.controller.ui.B9xPopupVideoPoster
import com.b9x.controller.ui.CoolerArtwork

/**
 * The connection popup drawn over other apps (TYPE_APPLICATION_OVERLAY). Callers use it on the
 * main thread. The phase texts are Chinese catalog keys translated through UiStrings, so
 * refreshLocale re-renders a showing popup in the new language.
 */
class B9xConnectionOverlayController(private val context: Context) {
    /**
     * Everything render needs to redraw an attached card, plus the callbacks its buttons run; only
     * phase, deviceName and detail change after attach.
     */
    private class Shown(
        val root: View,
        val title: TextView,
        val status: TextView,
        val primary: Button,
        val dismiss: Button,
        val video: B9xCoverVideoView?,
        val settings: B9xConnectionPopupSettings,
        var phase: B9xConnectionPopupPhase,
        var deviceName: String,
        var detail: String?,
        val onConnect: () -> Unit,
        val onDismiss: () -> Unit,
    )

    private val windowManager = context.getSystemService(WindowManager::class.java)
    /**
     * Null while no card is attached; it is set only after addView succeeds.
     */
    private var shown: Shown? = null

    fun hasOverlayPermission(): Boolean = Settings.canDrawOverlays(context)

    fun isShowing(): Boolean = shown != null

    /** The landscape guard keeps the popup off a landscape screen (games, video). */
    fun canShow(settings: B9xConnectionPopupSettings): Boolean =
        settings.enabled && settings.externalEnabled && hasOverlayPermission() &&
            !(settings.landscapeGuard && landscape())

    /**
     * Read from the current configuration on each call, so a rotation is seen without registering
     * for changes.
     */
    private fun landscape() = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /**
     * Attaches the popup in its FOUND phase, replacing any popup already showing. Returns false
     * when it may not be shown or the window manager refuses the view.
     */
    fun showFound(
        deviceName: String,
        address: String?,
        savedDevice: Boolean,
        settings: B9xConnectionPopupSettings,
        deviceChannel: String,
        accentArgb: Int,
        onConnect: () -> Unit,
        onDismiss: () -> Unit,
    ): Boolean {
        // A refused show leaves any card already on screen untouched; only an allowed show
        // replaces it.
        if (!canShow(settings)) return false
        hide()
        val density = context.resources.displayMetrics.density
        fun dp(value: Int) = (value * density).toInt()
        // The popup width metric takes dp; for example, 1080 px at density 2.75 gives 392 dp.
        val screenWidthDp = (context.resources.displayMetrics.widthPixels / density).toInt()
        val card = FrameLayout(context).apply {
            background = GradientDrawable().apply {
                cornerRadius = dp(B9xConnectionPopupMetrics.CORNER_RADIUS_DP).toFloat()
                setColor(0xF0202124.toInt())
            }
            // Clips the still image and the video to the rounded background shape.
            clipToOutline = true
        }
        // A video background shows its poster until the first frame is painted over it.
        val backgroundUri = settings.backgroundUri?.let(Uri::parse)
        // Video is used only when the media type says video and a Uri is set; any other Uri is
        // shown as a still image.
        val video = settings.backgroundMediaType == "video" && backgroundUri != null
        val still = if (video) B9xPopupVideoPoster.posterUri(context) else backgroundUri
        if (still != null) {
            card.addView(ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                // A Uri that fails to load leaves the image empty instead of aborting the show.
                runCatching { setImageURI(still) }
            }, FrameLayout.LayoutParams(MATCH, MATCH))
        }
        // Added after the still image, so it draws on top of the poster.
        val videoView = if (video) B9xCoverVideoView(context).apply {
            setCornerRadius(dp(B9xConnectionPopupMetrics.CORNER_RADIUS_DP).toFloat())
            setVideoUri(backgroundUri)
            card.addView(this, FrameLayout.LayoutParams(MATCH, MATCH))
        } else null
        val padH = dp(B9xConnectionPopupMetrics.CONTENT_HORIZONTAL_PADDING_DP)
        val padV = dp(B9xConnectionPopupMetrics.CONTENT_VERTICAL_PADDING_DP)
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(padH, padV, padH, padV)
        }
        // The title row has a fixed header height, and with two lines at most, a long name cannot
        // grow the card.
        val title = text(18f).also { content.addView(it, LinearLayout.LayoutParams(MATCH, dp(B9xConnectionPopupMetrics.HEADER_HEIGHT_DP))) }
        content.addView(ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            val custom = settings.deviceImageUri?.let(Uri::parse)
            // A custom device image wins; otherwise artwork is chosen from the device name and
            // channel.
            if (custom != null) runCatching { setImageURI(custom) } else setImageResource(CoolerArtwork.deviceRes(deviceName, deviceChannel))
        }, LinearLayout.LayoutParams(MATCH, dp(B9xConnectionPopupMetrics.deviceImageHeightDp(settings.contentMode))))
        val status = text(14f).also { content.addView(it, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT)) }
        val actions = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        val dismiss = Button(context).apply { isAllCaps = false }
        val primary = Button(context).apply {
            isAllCaps = false
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                cornerRadius = dp(B9xConnectionPopupMetrics.ACTION_HEIGHT_DP / 2).toFloat()
                setColor(if (settings.buttonFollowTheme) accentArgb else 0xFF3C4043.toInt())
            }
        }
        // Zero width with weight 1 gives both buttons equal halves of the row; the gap is the
        // primary button's start margin.
        actions.addView(dismiss, LinearLayout.LayoutParams(0, dp(B9xConnectionPopupMetrics.ACTION_HEIGHT_DP), 1f))
        actions.addView(primary, LinearLayout.LayoutParams(0, dp(B9xConnectionPopupMetrics.ACTION_HEIGHT_DP), 1f).apply { marginStart = dp(B9xConnectionPopupMetrics.CONTENT_GAP_DP) })
        content.addView(actions, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(B9xConnectionPopupMetrics.CONTENT_GAP_DP) })
        card.addView(content, FrameLayout.LayoutParams(MATCH, MATCH))
        // A saved device gets a catalog key as its detail; otherwise the detail is the address,
        // which may be null and then shows nothing.
        val state = Shown(card, title, status, primary, dismiss, videoView, settings, B9xConnectionPopupPhase.FOUND, deviceName, if (savedDevice) "已保存的设备" else address, onConnect, onDismiss)
        primary.setOnClickListener {
            // Clicks on a replaced card, or after the card has left FOUND, do nothing.
            if (shown === state && state.phase == B9xConnectionPopupPhase.FOUND) state.onConnect()
        }
        dismiss.setOnClickListener {
            // The card is hidden before the callback runs, so onDismiss already sees no card
            // showing.
            if (shown !== state) return@setOnClickListener
            hide()
            state.onDismiss()
        }
        // Width comes from the screen width and height from the content mode. The window is not
        // focusable, so keys and input focus stay with the app underneath.
        val params = WindowManager.LayoutParams(
            dp(B9xConnectionPopupMetrics.popupWidthDp(screenWidthDp)),
            dp(B9xConnectionPopupMetrics.popupHeightDp(settings.contentMode)),
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT,
        ).apply {
            // Anchored at bottom center, with y lifting it by the bottom margin.
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            y = dp(B9xConnectionPopupMetrics.BOTTOM_MARGIN_DP)
        }
        // When the window manager refuses the view, the video player made above is released and
        // nothing is recorded as shown.
        if (runCatching { windowManager.addView(card, params) }.isFailure) {
            videoView?.release()
            return false
        }
        shown = state
        // Texts are filled in only once the card is attached.
        render(state)
        return true
    }

    /**
     * Clears detail, so the status shows the default connecting text.
     */
    fun showConnecting(deviceName: String) = update(B9xConnectionPopupPhase.CONNECTING, deviceName, null)

    /** The link is up and the device is syncing; the popup stays in its connecting phase. */
    fun showLinked(deviceName: String) = update(B9xConnectionPopupPhase.CONNECTING, deviceName, "已连接，正在同步")

    fun showSuccess(deviceName: String) = update(B9xConnectionPopupPhase.SUCCESS, deviceName, null)

    /**
     * A null name keeps the one already shown, and the message becomes the detail.
     */
    fun showFailure(message: String) = update(B9xConnectionPopupPhase.FAILED, null, message)

    /** Phase changes only apply to a popup that is showing; they never attach one. */
    private fun update(phase: B9xConnectionPopupPhase, deviceName: String?, detail: String?) {
        // Each call replaces detail, so a phase set without one falls back to its default text.
        val state = shown ?: return
        state.phase = phase
        if (deviceName != null) state.deviceName = deviceName
        state.detail = detail
        render(state)
    }

    fun refreshLocale() {
        // Every text passes through UiStrings on each render, so a re-render picks up the new
        // language.
        shown?.let(::render)
    }

    fun hide() {
        // shown is cleared first, so this card's button handlers stop acting even if the removal
        // throws.
        val state = shown ?: return
        shown = null
        state.video?.release()
        runCatching { windowManager.removeView(state.root) }
    }

    private fun render(state: Shown) {
        // Custom mode replaces the title and the FOUND subtitle, each only when its custom text is
        // non-blank.
        val custom = state.settings.contentMode == "custom"
        state.title.text = if (custom && state.settings.customTitle.isNotBlank()) state.settings.customTitle else state.deviceName
        val status = when (state.phase) {
            B9xConnectionPopupPhase.FOUND -> if (custom && state.settings.customSubtitle.isNotBlank()) state.settings.customSubtitle else UiStrings.text("发现设备")
            B9xConnectionPopupPhase.CONNECTING -> UiStrings.text(state.detail ?: "正在连接…")
            B9xConnectionPopupPhase.SUCCESS -> UiStrings.text("连接成功")
            else -> UiStrings.text(state.detail ?: "连接失败，请重试")
        }
        // In FOUND outside custom mode, the detail is appended after a dot, e.g. the found-device
        // text · the address; a custom subtitle always stands alone.
        state.status.text = if (state.phase == B9xConnectionPopupPhase.FOUND && state.detail != null && !custom) "$status · ${UiStrings.text(state.detail!!)}" else status
        state.primary.text = UiStrings.text(state.settings.primaryLabel)
        // The connect button exists only in FOUND. Later phases keep only the dismiss button, with
        // its label switched from cancel to close.
        state.primary.visibility = if (state.phase == B9xConnectionPopupPhase.FOUND) View.VISIBLE else View.GONE
        state.dismiss.text = UiStrings.text(if (state.phase == B9xConnectionPopupPhase.FOUND) "取消" else "关闭")
    }

    /**
     * Shared style for title and status: white, centered, at most two lines.
     */
    private fun text(sizeSp: Float) = TextView(context).apply {
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        gravity = Gravity.CENTER
        maxLines = 2
    }

    private companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    }
}
