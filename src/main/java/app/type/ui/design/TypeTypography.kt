/*
 * Holds the seven text styles of the brand type scale as one value, with a Default instance built
 * from the TypeFonts families. TypeTheme.type returns whichever instance LocalTypeTypography
 * currently provides. As a data class it compares by value, and copy() can replace single styles.
 */
package app.type.ui.design

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Text styles set in iA Writer Quattro (title through section) and Duo (text, textSmall).
 */
data class TypeTypography(
    val title: TextStyle,
    val body: TextStyle,
    val action: TextStyle,
    val caption: TextStyle,
    /** Inline section heading with letter-spacing (.08em). */
    val section: TextStyle,
    val text: TextStyle,
    val textSmall: TextStyle,
) {
    companion object {
        /**
         * Only title sets a weight: Bold picks the 700 instance of Quattro, and the other styles
         * leave weight unset. Letter spacing scales with size: 0.08em at 12sp gives about 0.96sp,
         * and -0.01em at 30sp gives -0.3sp.
         */
        val Default = TypeTypography(
            title = TextStyle(
                fontFamily = TypeFonts.Quattro,
                fontWeight = FontWeight.Bold,
                fontSize = 30.sp,
                lineHeight = 36.sp,
                letterSpacing = (-0.01).em,
            ),
            body = TextStyle(
                fontFamily = TypeFonts.Quattro,
                fontSize = 17.sp,
                lineHeight = 24.sp,
            ),
            action = TextStyle(
                fontFamily = TypeFonts.Quattro,
                fontSize = 16.sp,
                lineHeight = 22.sp,
            ),
            caption = TextStyle(
                fontFamily = TypeFonts.Quattro,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            ),
            section = TextStyle(
                fontFamily = TypeFonts.Quattro,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                letterSpacing = 0.08.em,
            ),
            text = TextStyle(
                fontFamily = TypeFonts.Duo,
                fontSize = 16.sp,
                lineHeight = 22.sp,
            ),
            textSmall = TextStyle(
                fontFamily = TypeFonts.Duo,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            ),
        )
    }
}
