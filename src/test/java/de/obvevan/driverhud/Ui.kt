package de.obvevan.driverhud

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Compose under Robolectric without ui-test: texts and clicks through the semantics of every window. */
object Ui {
    fun host(content: @Composable () -> Unit): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply { setContent { content() } }.also { idle() }

    /** Runs the main looper on for [ms]: Compose draws its frames on the choreographer's clock. */
    fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun roots() = WindowManagerGlobal.getInstance().windowViews.mapNotNull { root(it) }

    private fun root(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    fun nodes(): List<SemanticsNode> {
        idle()
        return roots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
    }

    fun SemanticsNode.texts(): List<String> =
        config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text } +
            listOfNotNull(config.getOrElseNullable(SemanticsProperties.EditableText) { null }?.text)

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    /** Clicks the last clickable node whose text is [text], else the last that contains it. */
    fun click(text: String) {
        val clickable = nodes().filter { SemanticsActions.OnClick in it.config }
        val node = clickable.lastOrNull { text in it.texts() } ?: clickable.lastOrNull { n -> n.texts().any { text in it } }
            ?: error("nothing clickable says '$text' in ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Touches the centre of the first node whose text is [text], so that whatever is drawn over it gets the touch. */
    fun touch(text: String) {
        idle()
        val root = roots().first { r -> r.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true).any { text in it.texts() } }
        // Compose lays out new nodes when it draws, which the host leaves to us.
        root.view.draw(Canvas(Bitmap.createBitmap(root.view.width, root.view.height, Bitmap.Config.ARGB_8888)))
        val at = root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true).first { text in it.texts() }.boundsInRoot.center
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            root.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at.x, at.y, 0))
        }
        idle()
    }

    /** Types into the last text field on screen. */
    fun type(text: String) {
        nodes().last { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }
}
