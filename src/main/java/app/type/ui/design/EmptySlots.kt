package app.type.ui.design

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Each lambda is created once and shared, rather than rebuilt on every call.
 */
internal object ComposableSingletonsComponents {

  // Empty default content lambdas for row slots.
  internal var lambda1262475397: @Composable RowScope.() -> Unit = { }

  internal var lambda1153344933: @Composable RowScope.() -> Unit = { }

  internal var lambda1863601215: @Composable RowScope.() -> Unit = { }
}
