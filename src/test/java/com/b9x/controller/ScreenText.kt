package com.b9x.controller

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

private val openedScreens = mutableListOf<ActivityController<MainActivity>>()

/**
 * MainActivity set up and showing the app behind the integrity gate (showApp, from test code). The
 * library keeps its view-model factory for the process with the Application that first made it:
 * it is forgotten first, so the activity's view models get this test's Application.
 */
fun openAppScreens(): ActivityController<MainActivity> {
    // Compose's main dispatcher is kept for the process: a dispatch it had posted when an earlier
    // test ended went with that test's looper and Choreographer queues, and it would wait for it
    // for ever. It posts anew.
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    for (posted in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
        AndroidUiDispatcher::class.java.getDeclaredField(posted).apply { isAccessible = true }.setBoolean(dispatcher, false)
    }
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { openedScreens += it }.apply {
        get().showApp(playStartup = false)
        ShadowLooper.idleMainLooper()
    }
}

/** Destroys the screens the test opened, so none of them runs on into the next test. */
fun closeAppScreens() = openedScreens.onEach { it.pause().stop().destroy() }.clear()

internal fun Activity.semanticsNodes(merged: Boolean): List<SemanticsNode> {
    fun roots(view: View): List<RootForTest> = when (view) {
        is RootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }
    // The activity's window and the dialogs over it, topmost first. Compose lays out changed nodes
    // (a lazy list's items among them) when it draws; nothing draws here.
    return WindowManagerGlobal.getInstance().windowViews.reversed().flatMap(::roots).onEach { it.measureAndLayoutForTest() }.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = merged) }
}

internal fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

/** The texts the activity's Compose content and its dialogs show, read from their semantics. */
fun Activity.screenTexts(): List<String> = semanticsNodes(merged = false).flatMap { it.texts() }

/** Clicks the clickable node that shows [text], then lets the main looper run. */
fun Activity.clickText(text: String) {
    val node = semanticsNodes(merged = true).first { text in it.texts() && it.config.getOrNull(SemanticsActions.OnClick) != null }
    node.config[SemanticsActions.OnClick].action!!.invoke()
    ShadowLooper.idleMainLooper()
}

/** Types [text] into the first text field on screen, then lets the main looper run. */
fun Activity.typeText(text: String) {
    val node = semanticsNodes(merged = true).first { it.config.getOrNull(SemanticsActions.SetText) != null }
    node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    ShadowLooper.idleMainLooper()
}

/** One touch at height [y] through [xs] (window pixels): down at the first, a move at each next, up at the last. */
fun Activity.touchAlong(y: Float, vararg xs: Float) {
    val start = SystemClock.uptimeMillis()
    xs.forEachIndexed { step, x ->
        val action = when (step) { 0 -> MotionEvent.ACTION_DOWN; xs.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
        window.decorView.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 20L, action, x, y, 0))
        ShadowLooper.idleMainLooper()
    }
}
