package com.sydetia.vnvpn

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Drives a Compose screen under plain Robolectric, as a user would: reads texts, taps, types. */
object Screens {
    /** Before the activity is built: time moves only in settle(), so infinite animations end. */
    fun pauseFrames() {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    /** Runs [ms] of frames, one frame at a time. */
    fun settle(ms: Long = 1000) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat((ms / 16).toInt()) { looper.idleFor(Duration.ofMillis(16)) }
    }

    /** Settles and waits in real time (network, the service's threads) until [done] holds. */
    fun waitFor(what: String, timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Host.deliverServices()
            settle(160)
            Thread.sleep(20)
        }
    }

    /** The activity's window and the open dialog's (a material3 dialog is its own window). */
    private fun windows(activity: Activity) = listOfNotNull(activity.window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)

    private fun roots(activity: Activity): List<RootForTest> = windows(activity).flatMap { find(it) }

    private fun find(v: View): List<RootForTest> = when (v) {
        is RootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { find(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The nodes on screen. Compose lays out changed content when the window draws, which legacy
     * graphics never does, so each root is laid out here as a device would before it draws.
     */
    private fun nodes(activity: Activity): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        roots(activity).forEach {
            it.measureAndLayoutForTest()
            walk(it.semanticsOwner.rootSemanticsNode)
        }
        return out
    }

    /** A node's texts, a text field's value among them. */
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** Compose texts, then those of plain views (the ads). */
    fun texts(activity: Activity): List<String> = nodes(activity).flatMap { it.texts() } + windows(activity).flatMap { viewTexts(it) }

    private fun viewTexts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { viewTexts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps what reads [text], in the dialog where one is open. */
    fun click(activity: Activity, text: String) {
        val node = nodes(activity).lastOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null && text in it.texts() }
            ?: error("nothing to tap reads '$text'; on screen: ${texts(activity)}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Types [value] into the text field labelled [label] (an empty label: the only field). */
    fun type(activity: Activity, label: String, value: String) {
        val node = nodes(activity).last { it.config.getOrNull(SemanticsActions.SetText) != null && (label.isEmpty() || label in it.texts()) }
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle(100)
    }
}
