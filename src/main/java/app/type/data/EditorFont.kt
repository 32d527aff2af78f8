package app.type.data

/** Fonts available for the editor and the preview. */
enum class EditorFont {
    /**
     * The AppSettings defaults use IA_WRITER_DUO and IA_WRITER_QUATTRO, so those constants must
     * stay.
     */
    SANS, SERIF, MONO,
    IA_WRITER_MONO,
    IA_WRITER_DUO,                  // default editor face
    IA_WRITER_QUATTRO,              // default preview face
    JETBRAINS_MONO,
    SOURCE_CODE_PRO,
    ATKINSON_HYPERLEGIBLE_MONO,
    ATKINSON_HYPERLEGIBLE_NEXT,
}
