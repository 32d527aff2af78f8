package app.type.ui.design

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.DelegatableNode

/**
 * The brand pressed state: fills the control bounds with [color] while pressed.
 */
class WashIndication internal constructor(private val color: Color) : IndicationNodeFactory {
    /**
     * Each interaction source gets its own node with its own press count.
     */
    override fun create(interactionSource: InteractionSource): DelegatableNode =
        WashNode(interactionSource, color)

    // Value equality on the wash color.
    override fun equals(other: Any?) =
        other is WashIndication && other.color == color

    /**
     * Matches equals, so factories with equal colors hash alike.
     */
    override fun hashCode() = color.hashCode()
}
