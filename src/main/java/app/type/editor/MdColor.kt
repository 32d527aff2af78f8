/*
 * A foreground (text) color span that also carries the MdSpan marker.
 */
package app.type.editor

import android.text.style.ForegroundColorSpan

internal class MdColor(color: Int) : ForegroundColorSpan(color), MdSpan
