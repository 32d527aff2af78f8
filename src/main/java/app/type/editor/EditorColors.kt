/*
 * Holds the editor's colours as packed ARGB Int values, one per highlighting role or popup part,
 * with two fixed palettes; as a data class, a palette can be varied through copy().
 */
package app.type.editor

/** Colour palette for the editor's syntax highlighting and popup. */
data class EditorColors(
    val text: Int,
    val syntax: Int,
    val secondary: Int,
    val accent: Int,
    val code: Int,
    val highlight: Int,
    val jsxTag: Int,
    val jsxAttribute: Int,
    val jsxString: Int,
    val jsxExpression: Int,
    val selection: Int,
    val popupBackground: Int,
    val popupBorder: Int,
    val popupPressed: Int,
) {
    /**
     * Each preset is one shared instance, created with the companion object.
     */
    companion object {
        /**
         * Literals with a top byte of FF exceed Int.MAX_VALUE, so Kotlin types them as Long and
         * toInt() keeps the same bits as a negative Int; literals such as highlight already fit an
         * Int.
         */
        val Light =
            EditorColors(
                text = 0xFF1C1C1C.toInt(),
                syntax = 0xFFB4B4B4.toInt(),
                secondary = 0xFF6B6B6B.toInt(),
                accent = 0xFF1A9FFF.toInt(),
                code = 0xFF4A4A4A.toInt(),
                highlight = 0x55FFE14D,
                jsxTag = 0xFF8E44AD.toInt(),
                jsxAttribute = 0xFFB0703A.toInt(),
                jsxString = 0xFF3A8F5C.toInt(),
                jsxExpression = 0xFF2F7FB8.toInt(),
                selection = 0x401A9FFF, // accent @ 25%
                popupBackground = 0xFFFFFFFF.toInt(),
                popupBorder = 0xFFE0E0E0.toInt(),
                popupPressed = 0xFFF4F4F4.toInt(),
            )

        /**
         * Accent matches Light, while selection uses a larger alpha byte here, 0x55 against 0x40.
         */
        val Dark =
            EditorColors(
                text = 0xFFE4E4E4.toInt(),
                syntax = 0xFF5C5C5C.toInt(),
                secondary = 0xFF9A9A9A.toInt(),
                accent = 0xFF1A9FFF.toInt(),
                code = 0xFFC8C8C8.toInt(),
                highlight = 0x55B8961A, // @ 33%
                jsxTag = 0xFFC792EA.toInt(),
                jsxAttribute = 0xFFE0A36B.toInt(),
                jsxString = 0xFF8FCB8F.toInt(),
                jsxExpression = 0xFF7DB8E8.toInt(),
                selection = 0x551A9FFF, // accent @ 33%
                popupBackground = 0xFF1A1A1A.toInt(),
                popupBorder = 0xFF333333.toInt(),
                popupPressed = 0xFF262626.toInt(),
            )
    }
}
