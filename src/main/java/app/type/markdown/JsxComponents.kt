package app.type.markdown

/**
 * Finds capitalized MDX components exported by a file, and builds
 * import-aware insertions of them.
 */
object JsxComponents {

    private val EXPORT_FUNCTION =
        Regex("""export\s+(default\s+)?(?:async\s+)?(?:function|const|let|class)\s+([A-Za-z_$][\w$]*)""")
    private val EXPORT_DEFAULT_ANONYMOUS =
        Regex("""export\s+default\s+(?:function\s*\(|\(|class\s*\{)""")

    /**
     * The components a single file offers for use elsewhere. `named false`
     * means the import is the default-import form.
     */
    fun exports(fileName: String, source: String, folder: String, shared: Boolean): List<ComponentInfo> {
        val wraps = source.contains("children")
        val names = LinkedHashMap<String, Boolean>()          // name → isDefault
        EXPORT_FUNCTION.findAll(source).forEach { hit ->
            val named = hit.groupValues[1].isBlank()
            names[hit.groupValues[2]] = !named
        }
        if (EXPORT_DEFAULT_ANONYMOUS.containsMatchIn(source)) {
            names[FileKinds.componentName(fileName)] = true
        }
        return names.filterKeys { it[0].isUpperCase() }.map { (name, isDefault) ->
            val importLine = when {
                shared -> null
                isDefault -> "import $name from './$fileName'"
                else -> "import { $name } from './$fileName'"
            }
            ComponentInfo(
                name = name,
                source = "$folder/$fileName",
                wraps = wraps,
                importLine = importLine,
            )
        }
    }

    /**
     * Inserts a component and, when it is not already imported, adds its import
     * line in the same edit.
     *
     * The inserted form depends on the component and the selection:
     * - multi-line element when the block is empty, with the cursor on the
     *   inner line ready to type
     * - wrapping form around the selection otherwise
     * - self-closing tag for leaves, which have no children to wrap
     */
    fun insert(text: String, selStart: Int, selEnd: Int, c: ComponentInfo): TextEdit {
        val selLo = minOf(selStart, selEnd)
        val selHi = maxOf(selStart, selEnd)
        val selected = text.substring(selLo, selHi)

        val blockLo = text.lastIndexOf('\n', selLo - 1) + 1
        val rawBlockHi = text.indexOf('\n', selHi)
        val blockHi = if (rawBlockHi < 0) text.length else rawBlockHi
        val emptySelection = selected.isEmpty()
        val blockEmpty = emptySelection && text.substring(blockLo, blockHi).isBlank()

        // Offsets below are relative to the start of the inserted snippet; they
        // become absolute only once we know where the import lands.
        val snippet: String
        val selStartInSnippet: Int
        val selEndInSnippet: Int
        when {
            !c.wraps -> {
                snippet = "<${c.name} />"
                selStartInSnippet = snippet.length
                selEndInSnippet = selStartInSnippet
            }
            blockEmpty -> {
                val open = "<${c.name}>\n"
                snippet = open + "\n</${c.name}>"
                selStartInSnippet = open.length
                selEndInSnippet = selStartInSnippet
            }
            else -> {
                val open = "<${c.name}>"
                snippet = open + selected + "</${c.name}>"
                selStartInSnippet = open.length
                selEndInSnippet = selStartInSnippet + selected.length
            }
        }

        val importLine = c.importLine?.takeIf { line ->
            text.lineSequence().none { it.trim() == line }
        }
        if (importLine == null) {
            val s = if (blockEmpty) blockLo else selLo
            val e = if (blockEmpty) blockHi else selHi
            return TextEdit(s, e, snippet, s + selStartInSnippet, s + selEndInSnippet)
        }

        // A single replacement spans from the import point to the selection end,
        // carrying the import line, the text in between and the snippet.
        val importAt = importInsertionPoint(text)
        val afterImport = if (importAt < text.length &&
            text[importAt] != '\n' && !text.startsWith("import ", importAt)
        ) "\n" else ""
        val importText = importLine + "\n" + afterImport
        // A caret before the import point (in frontmatter or the import block): the replacement
        // runs the other way, from the selection to the import point.
        if (selLo < importAt) {
            val between = text.substring(minOf(selHi, importAt), importAt)
            return TextEdit(selLo, maxOf(selHi, importAt), snippet + between + importText, selLo + selStartInSnippet, selLo + selEndInSnippet)
        }

        val at = minOf(importAt, selLo)
        val gap = text.substring(importAt, selLo)
        val replacement = importText + gap + snippet
        val shift = importText.length + at + gap.length
        return TextEdit(at, selHi, replacement, shift + selStartInSnippet, shift + selEndInSnippet)
    }

    /** Where a new import belongs: after the leading import block, which follows any frontmatter. */
    private fun importInsertionPoint(text: String): Int {
        var pos = 0
        val lines = text.split('\n')
        var i = 0
        if (lines.isNotEmpty() && Blocks.frontmatterDelimiter(lines[0]) != null) {
            val delimiter = Blocks.frontmatterDelimiter(lines[0])!!
            pos += lines[0].length + 1
            i = 1
            while (i < lines.size) {
                pos += lines[i].length + 1
                if (lines[i].trimEnd() == delimiter) { i++; break }
                i++
            }
        }
        // Walk the leading import block so the insertion lands at its end.
        while (i < lines.size) {
            val line = lines[i]
            val isImport = line.startsWith("import ")
            // A blank line may separate imports only when the block continues.
            val gapInsideBlock = line.isBlank() && i + 1 < lines.size &&
                lines[i + 1].startsWith("import ")
            if (!isImport && !gapInsideBlock) break
            pos += line.length + 1
            i++
        }
        return pos.coerceAtMost(text.length)
    }
}
