package app.type.ui.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Static access to the brand tokens provided through composition locals.
 */
object TypeTheme {
    val colors: TypeColors
        @Composable
        @ReadOnlyComposable
        get() = LocalTypeColors.current

    val type: TypeTypography
        @Composable
        @ReadOnlyComposable
        get() = LocalTypeTypography.current
}
