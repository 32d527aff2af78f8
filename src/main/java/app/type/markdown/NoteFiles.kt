package app.type.markdown

/**
 * Adapts disk files into notes.
 */
object NoteFiles {

    /** Extensions that can be imported as notes. */
    val IMPORTABLE: Set<String> = FileKinds.PROSE + FileKinds.CODE

    private val ILLEGAL = Regex("""[\\/:*?"<>|\x00-\x1F]""")

    /**
     * Sanitises a title into a file name.
     *
     * [taken] is checked case-insensitively and the chosen name is added to it.
     * A counter suffix keeps repeated titles from overwriting one another.
     */
    fun fileNameFor(title: String, taken: MutableSet<String>, extension: String = "mdx"): String {
        val cleaned = title
            .replace(ILLEGAL, " ")
            .replace(Regex("""\s+"""), " ")
            .trim()
            .trim(*charArrayOf('.', ' '))
            .take(80)
            .trimEnd()
            .ifEmpty { "Untitled" }

        var candidate = "$cleaned.$extension"
        var n = 2
        while (!taken.add(candidate.lowercase())) {
            candidate = "$cleaned ($n).$extension"
            n += 1
        }
        return candidate
    }

    fun extensionOf(fileName: String): String = fileName.substringAfterLast('.', "").lowercase()

    fun isImportable(fileName: String): Boolean = extensionOf(fileName) in IMPORTABLE

    /**
     * The title to record when importing [content] as [fileName]: the file name
     * without its extension, or `null` when that is empty or [NoteTitles.derive]
     * already yields it from [content].
     */
    fun importedTitle(fileName: String, content: String): String? {
        val fromFile = fileName.substringBeforeLast('.').trim()
        val derived = NoteTitles.derive(content)
        return when {
            fromFile.isEmpty() -> null
            // The derived title already matches the file name.
            derived.equals(fromFile, ignoreCase = true) || derived.startsWith(fromFile) -> null
            else -> fromFile
        }
    }
}
