/*
 * Sorts file names by extension into prose and component-source sets, and turns a file name into a
 * PascalCase component name and a starter component that renders its children in a div.
 */
package app.type.markdown

import kotlin.text.Regex

object FileKinds {
    /** Prose file extensions. */
    val PROSE = setOf("mdx", "md", "markdown", "txt")

    /** Component source file extensions. */
    val CODE = setOf("jsx", "js", "tsx", "ts", "mjs")

    fun isCode(name: String?): Boolean = name != null && NoteFiles.extensionOf(name) in CODE

    /** PascalCase component name from a filename: `nav-bar.jsx` → `NavBar`. */
    fun componentName(fileName: String): String {
        // Only the last extension is dropped: "a.b.jsx" keeps stem "a.b", which splits into "a"
        // and "b" and gives "AB".
        val stem = fileName.substringBeforeLast('.')
        val name = stem.split(Regex("[^A-Za-z0-9]+"))
            .filter { it.isNotEmpty() }
            .joinToString("") { part ->
                if (part.isNotEmpty()) part[0].uppercaseChar() + part.substring(1) else part
            }
            .ifEmpty { "Component" }
        // A leading digit gets a "C" prefix so the name starts with a letter: "2col.jsx" gives
        // "C2col".
        return if (name[0].isDigit()) "C$name" else name
    }

    /** Starter component body for a new component file. */
    fun componentTemplate(fileName: String): String {
        val name = componentName(fileName)
        // The CSS class is the whole name lowercased, so "NavBar" gives "navbar".
        return """
            |export function $name({ children }) {
            |  return (
            |    <div className="${name.lowercase()}">
            |      {children}
            |    </div>
            |  )
            |}
            |""".trimMargin()
    }
}
