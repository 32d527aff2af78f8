/*
 * A background color span that also carries the MdSpan marker.
 */
package app.type.editor

import android.text.style.BackgroundColorSpan

internal class MdBackground(color: Int) : BackgroundColorSpan(color), MdSpan
