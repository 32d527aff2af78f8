/*
 * A strikethrough span that also carries the MdSpan marker.
 */
package app.type.editor

import android.text.style.StrikethroughSpan

internal class MdStrike : StrikethroughSpan(), MdSpan
