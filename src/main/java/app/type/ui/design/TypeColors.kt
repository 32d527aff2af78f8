/*
 * Holds every colour role for one appearance, with exactly two fixed instances, light and dark,
 * kept in the companion. TypeTheme picks one of them from its dark flag and supplies it through
 * LocalTypeColors, which falls back to light when no theme is provided. The same palette also
 * feeds other theme values: wash becomes the press indication, and cursor becomes both the
 * selection handle and, at 30% alpha, the selection background. The isDark flag travels with the
 * palette, so code that reads colours can branch on appearance without reading ThemeMode again.
 */
package app.type.ui.design

import androidx.compose.ui.graphics.Color

/** A complete colour set for one appearance. */
data class TypeColors(
    val paper: Color,
    val ink: Color,
    val inkMuted: Color,
    val syntax: Color,
    val hairline: Color,
    val wash: Color,
    val cursor: Color,
    val action: Color,
    val danger: Color,
    val scrim: Color,
    val raised: Color,
    val raisedBorder: Color,
    val title: Color,
    val soft: Color,
    val fill: Color,
    val group: Color,
    val badge: Color,
    val badgeText: Color,
    val current: Color,
    val currentBadge: Color,
    val currentBadgeText: Color,
    val mark: Color,
    val markText: Color,
    val count: Color,
    val countText: Color,
    val isDark: Boolean,
) {
    /**
     * Values are ARGB hex. Scrim is the only translucent entry in either palette: 0x2E alpha in
     * light and 0x80 (about half) in dark. Cursor is identical in both, so selection colours look
     * the same in either theme, although remember(colors) in TypeTheme still rebuilds them
     * whenever the palette instance changes.
     */
    companion object {
        /** The light palette. */
        val light = TypeColors(
            paper = Color(0xFFFFFFFF),
            ink = Color(0xFF1C1C1C),
            inkMuted = Color(0xFF5E5E5E),
            syntax = Color(0xFFB4B4B4),
            hairline = Color(0xFFE8E8E8),
            wash = Color(0xFFF4F4F4),
            cursor = Color(0xFF1A9FFF),
            action = Color(0xFF0B75C9),
            danger = Color(0xFFC8372D),
            scrim = Color(0x2E000000),
            raised = Color(0xFFFFFFFF),
            raisedBorder = Color(0xFFE0E0E0),
            title = Color(0xFF111827),
            soft = Color(0xFF6B7280),
            fill = Color(0xFFF3F4F6),
            group = Color(0xFFF7F7F8),
            badge = Color(0xFFEFEFEF),
            badgeText = Color(0xFF4B5563),
            current = Color(0xFFEEF6FF),
            currentBadge = Color(0xFFDBEAFE),
            currentBadgeText = Color(0xFF1D4ED8),
            mark = Color(0xFFFDE68A),
            markText = Color(0xFF111827),
            count = Color(0xFFFEF3C7),
            countText = Color(0xFF92400E),
            isDark = false,
        )

        /** The dark palette. */
        val dark = TypeColors(
            paper = Color(0xFF000000),
            ink = Color(0xFFE4E4E4),
            inkMuted = Color(0xFF9A9A9A),
            syntax = Color(0xFF5C5C5C),
            hairline = Color(0xFF262626),
            wash = Color(0xFF141414),
            cursor = Color(0xFF1A9FFF),
            action = Color(0xFF4DB3FF),
            danger = Color(0xFFFF6B5E),
            scrim = Color(0x80000000),
            raised = Color(0xFF121212),
            raisedBorder = Color(0xFF333333),
            title = Color(0xFFF3F4F6),
            soft = Color(0xFF9CA3AF),
            fill = Color(0xFF161616),
            group = Color(0xFF111111),
            badge = Color(0xFF262626),
            badgeText = Color(0xFFD1D5DB),
            current = Color(0xFF0C1A2B),
            currentBadge = Color(0xFF15314F),
            currentBadgeText = Color(0xFF93C5FD),
            mark = Color(0xFF854D0E),
            markText = Color(0xFFFEF3C7),
            count = Color(0xFF3B2A0A),
            countText = Color(0xFFFCD34D),
            isDark = true,
        )
    }
}
