/*
 * Scales text size by a factor, such as 1.5 for half again larger, marked MdSpan.
 */
package app.type.editor

import android.text.style.RelativeSizeSpan

internal class MdSize(size: Float) : RelativeSizeSpan(size), MdSpan
