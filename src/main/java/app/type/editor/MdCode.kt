/*
 * Swaps in the given typeface both when text is drawn and when it is measured, so widths match
 * what is shown.
 */
package app.type.editor

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/** Applies the given typeface while keeping the paint's current style. */
internal class MdCode(private val typeface: Typeface) : MetricAffectingSpan(), MdSpan {
    override fun updateDrawState(tp: TextPaint) = apply(tp)
    override fun updateMeasureState(tp: TextPaint) = apply(tp)
    private fun apply(p: Paint) {
        // If the paint has no typeface yet, NORMAL is used as the style.
        p.typeface = Typeface.create(typeface, p.typeface?.style ?: Typeface.NORMAL)
    }
}
