package app.type.ui.design

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import app.type.data.ThemeMode

/**
 * Static local: a new value recomposes the whole subtree below the provider. Outside TypeTheme,
 * readers get the light palette.
 */
internal val LocalTypeColors = staticCompositionLocalOf { TypeColors.light }

internal val LocalTypeTypography = staticCompositionLocalOf { TypeTypography.Default }

/** Builds a variation-axis `wght` font (weight + optional style). */
@OptIn(ExperimentalTextApi::class)
internal fun variable(res: Int, weight: Int, style: FontStyle = FontStyle.Normal): Font =
    Font(resId = res, weight = FontWeight(weight), style = style, variationSettings = FontVariation.Settings(FontVariation.weight(weight)))

/** Whether this mode resolves to the dark palette, deferring to the system for [ThemeMode.SYSTEM]. */
@Composable
fun ThemeMode.isDark(): Boolean = when (this) {
    // Follows the device setting, so the result can change while the app is running.
    ThemeMode.SYSTEM -> isSystemInDarkTheme()
    ThemeMode.LIGHT -> false
    ThemeMode.DARK -> true
}

/**
 * App theme: provides the palette, typography, indication and text-selection colours.
 *
 * @param dark whether to use the dark palette.
 */
@Composable
fun TypeTheme(dark: Boolean, content: @Composable () -> Unit) {
    val colors = if (dark) TypeColors.dark else TypeColors.light
    // Keyed on the palette instance. Light and dark are singletons, so this rebuilds only when the
    // appearance flips.
    val indication = remember(colors) {
        WashIndication(colors.wash)
    }
    // Selection fill is the cursor colour at 30% alpha, behind handles drawn at full strength.
    val selection = remember(colors) {
        TextSelectionColors(handleColor = colors.cursor, backgroundColor = colors.cursor.copy(alpha = 0.30f))
    }
    CompositionLocalProvider(
        LocalTypeColors provides colors,
        LocalTypeTypography provides TypeTypography.Default,
        // Ripples become a wash that tracks the active palette.
        LocalIndication provides indication,
        LocalTextSelectionColors provides selection,
        content = content,
    )
}
