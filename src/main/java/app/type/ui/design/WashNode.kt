/*
 * Counts presses from an interaction source and paints a single-color rectangle over the full
 * bounds, under the content, while that count is positive. WashIndication creates one node per
 * source.
 */
package app.type.ui.design

import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.invalidateDraw

import kotlinx.coroutines.launch

/** Counts active presses from [source] and draws the wash while any press is held. */
internal class WashNode(
    private val source: InteractionSource,
    private val color: Color,
) : Modifier.Node(), DrawModifierNode {

    /**
     * Number of presses not yet released or cancelled.
     */
    private var presses = 0

    override fun onAttach() {
        // Runs in the node's coroutine scope, which is cancelled when the node detaches.
        coroutineScope.launch {
            source.interactions.collect { interaction ->
                when (interaction) {
                    is PressInteraction.Press ->
                        presses++
                    is PressInteraction.Release,
                    is PressInteraction.Cancel,
                    ->
                        presses = (presses - 1).coerceAtLeast(0)
                }
                // Redraws after every interaction, including ones the when ignores, so that draw()
                // reads the updated count.
                invalidateDraw()
            }
        }
    }

    override fun ContentDrawScope.draw() {
        if (presses > 0) {
            // Drawn beneath the content.
            drawRect(color)
        }
        // Content is always drawn, pressed or not.
        drawContent()
    }
}
