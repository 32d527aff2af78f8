/*
 * Shared empty defaults for composable slots that lay content out in a row.
 */
package app.type.ui.design

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object EmptySlots {

  // Empty default content lambdas for row slots.
  internal var headerLeading: @Composable RowScope.() -> Unit = { }

  /**
   * These are vars, so reassigning one changes the default for every later reader.
   */
  internal var headerTrailing: @Composable RowScope.() -> Unit = { }

  internal var dialogActions: @Composable RowScope.() -> Unit = { }
}
