/*
 * Adds a Context extension that shows a short toast message.
 */
package app.type.editor

import android.content.Context
import android.widget.Toast

fun Context.toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
