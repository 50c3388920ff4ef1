// Stand-in for the miuix Compose library's press feedback (top.yukonga.miuix.kmp), which no registry here serves.
package top.yukonga.miuix.kmp.utils

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Indication
import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.invalidateDraw
import kotlinx.coroutines.launch

/**
 * This stub offers only None and Sink, while miuix's PressFeedbackType also has a Tilt entry.
 */
enum class PressFeedbackType { None, Sink }

/** Shrinks the content to sinkAmount of its size while pressed. */
class SinkFeedback(
    private val sinkAmount: Float,
    private val animationSpec: AnimationSpec<Float> = spring(),
) : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode =
        SinkNode(interactionSource, sinkAmount, animationSpec)

    override fun equals(other: Any?) =
        other is SinkFeedback && other.sinkAmount == sinkAmount && other.animationSpec == animationSpec

    override fun hashCode() = 31 * sinkAmount.hashCode() + animationSpec.hashCode()
}

private class SinkNode(
    private val interactionSource: InteractionSource,
    private val sinkAmount: Float,
    private val animationSpec: AnimationSpec<Float>,
) : Modifier.Node(), DrawModifierNode {
    private val scale = Animatable(1f)

    override fun onAttach() {
        coroutineScope.launch {
            var pressed = 0
            interactionSource.interactions.collect { interaction ->
                when (interaction) {
                    is PressInteraction.Press -> pressed++
                    is PressInteraction.Release, is PressInteraction.Cancel -> pressed--
                    else -> return@collect
                }
                launch {
                    scale.animateTo(if (pressed > 0) sinkAmount else 1f, animationSpec) { invalidateDraw() }
                }
            }
        }
    }

    override fun ContentDrawScope.draw() {
        scale(scale.value) { this@draw.drawContent() }
    }
}

/**
 * Reports presses to interactionSource and draws indication for them, leaving the touches to the
 * element's own click handling. With a delay, a press shorter than it is not reported.
 */
fun Modifier.pressable(
    interactionSource: MutableInteractionSource,
    indication: Indication?,
    enabled: Boolean = true,
    delay: Long? = null,
): Modifier {
    if (!enabled) return this
    return indication(interactionSource, indication).pointerInput(interactionSource, delay) {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            if (delay != null) {
                val early = withTimeoutOrNull(delay) { waitForUpOrCancellation(PointerEventPass.Initial) ?: Unit }
                if (early != null) return@awaitEachGesture
            }
            val press = PressInteraction.Press(down.position)
            interactionSource.tryEmit(press)
            val up = waitForUpOrCancellation(PointerEventPass.Initial)
            interactionSource.tryEmit(if (up != null) PressInteraction.Release(press) else PressInteraction.Cancel(press))
        }
    }
}
