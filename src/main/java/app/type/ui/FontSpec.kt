package app.type.ui

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import app.type.R
import app.type.data.EditorFont
import org.json.JSONObject

/**
 * Everything the UI needs to know about one [EditorFont]: pane label, rendered category, the bundled-file
 * base name (for the picker preview), the code twin used beside prose, and the font resource id of the
 * bundled face (or the system typeface when nothing is bundled).
 */
enum class FontSpec(
    val font: EditorFont, val label: String, val kind: String,
    val res: Int?, private val system: Typeface?, val monospaced: Boolean,
    val codePartner: EditorFont,
    val fileBase: String? = null, val cssGeneric: String? = null,
) {
    /**
     * Every codePartner must be a font that has its own entry here; otherwise of() quietly yields
     * IA_DUO.
     */
    IA_MONO(
        EditorFont.IA_WRITER_MONO, "iA Writer Mono", "Monospace", R.font.ia_writer_mono, null, true,
        codePartner = EditorFont.IA_WRITER_MONO,
        fileBase = "ia_writer_mono",
    ),
    /**
     * Also the fallback for of() on an unknown font; removing this entry breaks that lookup.
     */
    IA_DUO(
        EditorFont.IA_WRITER_DUO, "iA Writer Duo", "Duospace", R.font.ia_writer_duo, null, true,
        codePartner = EditorFont.IA_WRITER_MONO,
        fileBase = "ia_writer_duo",
    ),
    /**
     * Quattro is not monospaced, so codeTypeface returns the iA Writer Mono face for code beside
     * it.
     */
    IA_QUATTRO(
        EditorFont.IA_WRITER_QUATTRO, "iA Writer Quattro", "Quattrospace", R.font.ia_writer_quattro, null, false,
        codePartner = EditorFont.IA_WRITER_MONO,
        fileBase = "ia_writer_quattro",
    ),
    JETBRAINS(
        EditorFont.JETBRAINS_MONO, "JetBrains Mono", "Monospace", R.font.jetbrains_mono, null, true,
        codePartner = EditorFont.JETBRAINS_MONO,
        fileBase = "jetbrains_mono",
    ),
    SOURCE_CODE(
        EditorFont.SOURCE_CODE_PRO, "Source Code Pro", "Monospace", R.font.source_code_pro, null, true,
        codePartner = EditorFont.SOURCE_CODE_PRO,
        fileBase = "source_code_pro",
    ),
    ATKINSON_MONO(
        EditorFont.ATKINSON_HYPERLEGIBLE_MONO, "Atkinson Hyperlegible Mono", "Monospace", R.font.atkinson_hyperlegible_mono, null, true,
        codePartner = EditorFont.ATKINSON_HYPERLEGIBLE_MONO,
        fileBase = "atkinson_hyperlegible_mono",
    ),
    ATKINSON_NEXT(
        EditorFont.ATKINSON_HYPERLEGIBLE_NEXT, "Atkinson Hyperlegible Next", "Proportional", R.font.atkinson_hyperlegible_next, null, false,
        codePartner = EditorFont.ATKINSON_HYPERLEGIBLE_MONO,
        fileBase = "atkinson_hyperlegible_next",
    ),
    /**
     * System entries bundle no file: res and fileBase stay null, and the preview gets cssGeneric
     * instead.
     */
    SYSTEM_MONO(
        EditorFont.MONO, "System Mono", "Monospace", null, Typeface.MONOSPACE, true,
        codePartner = EditorFont.MONO,
        cssGeneric = "ui-monospace, monospace",
    ),
    SYSTEM_SANS(
        EditorFont.SANS, "System Sans", "Proportional", null, Typeface.SANS_SERIF, false,
        codePartner = EditorFont.MONO,
        cssGeneric = "system-ui, sans-serif",
    ),
    SYSTEM_SERIF(
        EditorFont.SERIF, "System Serif", "Proportional", null, Typeface.SERIF, false,
        codePartner = EditorFont.MONO,
        cssGeneric = "Georgia, serif",
    );

    /** Framework typeface: the system one, else the bundled resource, else [Typeface.DEFAULT]. */
    fun typeface(context: Context): Typeface =
        system ?: res?.let { runCatching { ResourcesCompat.getFont(context, it) }.getOrNull() } ?: Typeface.DEFAULT

    /** Non-null iff this isn't a monospaced font — then the code-partner twin's typeface. */
    fun codeTypeface(context: Context): Typeface? = if (monospaced) null else of(codePartner).typeface(context)

    /** Bundled file names and render hints for the live pane preview. */
    fun previewJson(): JSONObject = JSONObject().apply {
        // label and monospaced are always sent, even for system entries without files.
        put("label", label); put("monospaced", monospaced)
        // Names are derived: fileBase "jetbrains_mono" gives "jetbrains_mono_regular.ttf" and
        // "jetbrains_mono_italic.ttf", which must both be keys in previewFiles.
        fileBase?.let { put("regular", "${it}_regular.ttf"); put("italic", "${it}_italic.ttf") }
        // Only system entries set cssGeneric, so a bundled font's JSON carries file names and no
        // generic key.
        cssGeneric?.let { put("generic", it) }
    }

    /**
     * of() scans entries in declaration order; if two entries shared a font, the first would win.
     */
    companion object {
        /** Lookup; falls back to [IA_DUO] rather than throw on an unknown font. */
        fun of(font: EditorFont): FontSpec = entries.firstOrNull { it.font == font } ?: IA_DUO

        /** Every bundled preview face, keyed by its file name, mapped to its font resource id. */
        val previewFiles: Map<String, Int> by lazy {
            // Keys must match the names previewJson builds; a new bundled entry needs both its
            // regular and italic rows here.
            mapOf(
                "ia_writer_mono_regular.ttf" to R.font.ia_writer_mono_regular,
                "ia_writer_mono_italic.ttf" to R.font.ia_writer_mono_italic,
                "ia_writer_duo_regular.ttf" to R.font.ia_writer_duo_regular,
                "ia_writer_duo_italic.ttf" to R.font.ia_writer_duo_italic,
                "ia_writer_quattro_regular.ttf" to R.font.ia_writer_quattro_regular,
                "ia_writer_quattro_italic.ttf" to R.font.ia_writer_quattro_italic,
                "jetbrains_mono_regular.ttf" to R.font.jetbrains_mono_regular,
                "jetbrains_mono_italic.ttf" to R.font.jetbrains_mono_italic,
                "source_code_pro_regular.ttf" to R.font.source_code_pro_regular,
                "source_code_pro_italic.ttf" to R.font.source_code_pro_italic,
                "atkinson_hyperlegible_mono_regular.ttf" to R.font.atkinson_hyperlegible_mono_regular,
                "atkinson_hyperlegible_mono_italic.ttf" to R.font.atkinson_hyperlegible_mono_italic,
                "atkinson_hyperlegible_next_regular.ttf" to R.font.atkinson_hyperlegible_next_regular,
                "atkinson_hyperlegible_next_italic.ttf" to R.font.atkinson_hyperlegible_next_italic,
            )
        }
    }
}
