/*
 * Holds fixed composable lambdas as object properties: one with no content and five RowScope
 * lambdas that each pass one constant string to RowValue.
 */
package app.type.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import app.type.ui.design.RowValue

public final object ComposableSingletonsSettingsScreenKt {
  // Empty content slot.
  public val `lambda-2061270595`: @Composable () -> Unit = { ->

  }

  /**
   * Passes three file extensions as one space-separated string.
   */
  public val `lambda-728829079`: @Composable RowScope.() -> Unit = { ->
    RowValue(
        ".mdx .md .jsx",
    )
  }

  /**
   * Passes an empty string, as two later properties also do; each is a separate lambda instance.
   */
  public val `lambda-1782379264`: @Composable RowScope.() -> Unit = { ->
    RowValue(
        "",
    )
  }

  public val `lambda-29187937`: @Composable RowScope.() -> Unit = { ->
    RowValue(
        "to a folder",
    )
  }

  public val `lambda-256831670`: @Composable RowScope.() -> Unit = { ->
    RowValue(
        "",
    )
  }

  public val `lambda-35221139`: @Composable RowScope.() -> Unit = { ->
    RowValue(
        "",
    )
  }
}
