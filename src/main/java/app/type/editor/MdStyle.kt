/*
 * Applies a Typeface style constant such as bold or italic, marked MdSpan.
 */
package app.type.editor

import android.text.style.StyleSpan

internal class MdStyle(style: Int) : StyleSpan(style), MdSpan
