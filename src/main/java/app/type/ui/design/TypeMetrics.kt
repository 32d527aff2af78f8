package app.type.ui.design

import androidx.compose.ui.unit.dp

/** Structural dimensions shared by the primitives. */
object TypeMetrics {
    /** 24dp horizontal content gutter. */
    val gutter = 24.dp

    /** 48dp buttons / list rows. */
    val rowHeight = 48.dp

    /** 44dp minimum touch target. */
    val touch = 44.dp

    /** Hairline. */
    val hairline = 1.dp

    /** Control corner radius — 6dp. */
    val radiusControl = 6.dp

    /** Popup corner radius — 8dp. */
    val radiusPopup = 8.dp

    /** Sheet corner radius — 12dp. */
    val radiusSheet = 12.dp
}
