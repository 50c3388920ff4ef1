package com.b9x.controller

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.shadows.ShadowLooper

private fun Activity.semanticsNodes(merged: Boolean): List<SemanticsNode> {
    fun roots(view: View): List<RootForTest> = when (view) {
        is RootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }
    // The activity's window and the dialogs over it, topmost first.
    return WindowManagerGlobal.getInstance().windowViews.reversed().flatMap(::roots).flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = merged) }
}

private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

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
