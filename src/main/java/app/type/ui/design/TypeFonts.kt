package app.type.ui.design

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle

import app.type.R

/**
 * iA Writer Quattro and Duo font families. Each weight is a variable instance of the same font
 * resource.
 */
object TypeFonts {
    /**
     * Only a 400 italic is declared, so italic text at 600 or 700 resolves to the nearest declared
     * font.
     */
    val Quattro = FontFamily(
        variable(R.font.ia_writer_quattro_regular, 400),
        variable(R.font.ia_writer_quattro_regular, 600),
        variable(R.font.ia_writer_quattro_regular, 700),
        variable(R.font.ia_writer_quattro_italic, 400, FontStyle.Italic),
    )
    /**
     * Duo declares no italic at all.
     */
    val Duo = FontFamily(
        variable(R.font.ia_writer_duo_regular, 400),
        variable(R.font.ia_writer_duo_regular, 600),
        variable(R.font.ia_writer_duo_regular, 700),
    )
}
