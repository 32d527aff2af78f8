package app.type.markdown

/**
 * Built-in inline lexer rules, applied in priority order, with MDX syntax
 * included: `{/* */}` comments, `<Tag prop="…">` JSX tags, and `{expressions}`.
 */
object InlineRules {

    val code = InlineRule { ctx ->
        val region = ctx.line.substring(0, ctx.to)
        var pos = ctx.from
        while (pos < ctx.to) {
            val m = CODE.find(region, pos) ?: break
            val s = m.range.first
            val e = m.range.last + 1
            pos = if (!ctx.isOpaque(s, e)) {
                val tick = m.groupValues[1].length
                ctx.emit(s, s + tick, TokenKind.SYNTAX)
                ctx.emit(s + tick, e - tick, TokenKind.CODE_INLINE)
                ctx.emit(e - tick, e, TokenKind.SYNTAX)
                ctx.markOpaque(s, e)
                maxOf(m.range.last + 1, m.range.first + 1)
            } else {
                m.range.first + 1
            }
        }
    }

    val comments = InlineRule { ctx ->
        val region = ctx.line.substring(0, ctx.to)
        for (regex in listOf(MDX_COMMENT, HTML_COMMENT)) {
            var pos = ctx.from
            while (pos < ctx.to) {
                val m = regex.find(region, pos) ?: break
                val s = m.range.first
                val e = m.range.last + 1
                pos = if (!ctx.isOpaque(s, e)) {
                    ctx.emit(s, e, TokenKind.COMMENT)
                    ctx.markOpaque(s, e)
                    maxOf(m.range.last + 1, m.range.first + 1)
                } else {
                    m.range.first + 1
                }
            }
        }
    }

    val autolink = InlineRule { ctx ->
        val region = ctx.line.substring(0, ctx.to)
        var pos = ctx.from
        while (pos < ctx.to) {
            val m = AUTOLINK.find(region, pos) ?: break
            val s = m.range.first
            val e = m.range.last + 1
            pos = if (!ctx.isOpaque(s, e)) {
                ctx.emit(s, s + 1, TokenKind.SYNTAX)
                ctx.emit(s + 1, e - 1, TokenKind.LINK_URL)
                ctx.emit(e - 1, e, TokenKind.SYNTAX)
                ctx.markOpaque(s, e)
                maxOf(m.range.last + 1, m.range.first + 1)
            } else {
                m.range.first + 1
            }
        }
    }

    val jsx = InlineRule { ctx ->
        val region = ctx.line.substring(0, ctx.to)
        // JSX elements, self-closing or not: `<Callout type="" title="">`, `</Accordion>`.
        var pos = ctx.from
        while (pos < ctx.to) {
            val m = JSX_TAG.find(region, pos) ?: break
            val s = m.range.first
            val e = m.range.last + 1
            pos = if (!ctx.isOpaque(s, e)) {
                emitTag(ctx, m.groups[2]?.range, m.groups[3]?.range)
                ctx.emit(s, s + 1 + m.groupValues[1].length, TokenKind.SYNTAX)
                ctx.emit(e - 1 - m.groupValues[4].length, e, TokenKind.SYNTAX)
                ctx.markOpaque(s, e)
                maxOf(m.range.last + 1, m.range.first + 1)
            } else {
                m.range.first + 1
            }
        }
        // Opening tags with no closing `>` before the end of the line:
        // the `<`, the tag name and the attributes are colored.
        pos = ctx.from
        while (pos < ctx.to) {
            val m = JSX_TAG_OPEN_EOL.find(region, pos) ?: break
            val s = m.range.first
            pos = if (!ctx.isOpaque(s, m.range.last + 1)) {
                ctx.emit(s, s + 1, TokenKind.SYNTAX)
                emitTag(ctx, m.groups[1]?.range, m.groups[2]?.range)
                ctx.markOpaque(s, m.range.last + 1)
                maxOf(m.range.last + 1, m.range.first + 1)
            } else {
                m.range.first + 1
            }
        }
        // Bare expressions: `{2 <= 3}`, `{foo.bar}`.
        pos = ctx.from
        while (pos < ctx.to) {
            val m = JSX_EXPRESSION.find(region, pos) ?: break
            val s = m.range.first
            val e = m.range.last + 1
            pos = if (!ctx.isOpaque(s, e)) {
                ctx.emit(s, e, TokenKind.JSX_EXPRESSION)
                ctx.markOpaque(s, e)
                maxOf(m.range.last + 1, m.range.first + 1)
            } else {
                m.range.first + 1
            }
        }
    }

    /** Colors a tag name and each attribute's name and value; values group spaces, so `title="My Title"` stays one token. */
    private fun emitTag(ctx: InlineContext, name: IntRange?, attrs: IntRange?) {
        name?.let { ctx.emit(it.first, it.last + 1, TokenKind.JSX_TAG) }
        attrs ?: return
        if (attrs.isEmpty()) return
        val text = ctx.line.substring(attrs.first, attrs.last + 1)
        for (a in JSX_ATTR.findAll(text)) {
            val n = a.groups[1]!!.range
            ctx.emit(attrs.first + n.first, attrs.first + n.last + 1, TokenKind.JSX_ATTRIBUTE)
            val v = a.groups[2]
            if (v != null) {
                val kind = if (v.value.startsWith("{")) TokenKind.JSX_EXPRESSION else TokenKind.JSX_STRING
                ctx.emit(attrs.first + v.range.first, attrs.first + v.range.last + 1, kind)
            }
        }
    }

    val links = InlineRule { ctx ->
        val region = ctx.line.substring(0, ctx.to)
        for ((regex, textKind) in listOf(
            IMAGE to TokenKind.IMAGE_ALT,
            LINK to TokenKind.LINK_TEXT,
        )) {
            var pos = ctx.from
            while (pos < ctx.to) {
                val m = regex.find(region, pos) ?: break
                val s = m.range.first
                val e = m.range.last + 1
                pos = if (!ctx.isOpaque(s, e)) {
                    val open = m.groups[1]!!.range     // `[` or `![`
                    val label = m.groups[2]!!.range
                    val mid = m.groups[3]!!.range      // `](`
                    val url = m.groups[4]!!.range
                    val close = m.groups[5]!!.range    // `)` plus optional title
                    ctx.emit(open.first, open.last + 1, TokenKind.SYNTAX)
                    ctx.emit(label.first, label.last + 1, textKind)
                    ctx.emit(mid.first, mid.last + 1, TokenKind.SYNTAX)
                    ctx.emit(url.first, url.last + 1, TokenKind.LINK_URL)
                    ctx.emit(close.first, close.last + 1, TokenKind.SYNTAX)
                    // The label of a link stays open to emphasis; an image's alt text does not.
                    ctx.markOpaque(open.first, open.last + 1)
                    ctx.markOpaque(mid.first, e)
                    if (textKind == TokenKind.IMAGE_ALT) ctx.markOpaque(label.first, label.last + 1)
                    maxOf(m.range.last + 1, m.range.first + 1)
                } else {
                    m.range.first + 1
                }
            }
        }
        // Bare URLs that no `<…>` or `[…](…)` rule already claimed.
        var pos = ctx.from
        while (pos < ctx.to) {
            val m = BARE_URL.find(region, pos) ?: break
            val s = m.range.first
            val e = m.range.last + 1
            pos = if (!ctx.isOpaque(s, e)) {
                ctx.emit(s, e, TokenKind.LINK_URL)
                ctx.markOpaque(s, e)
                maxOf(m.range.last + 1, m.range.first + 1)
            } else {
                m.range.first + 1
            }
        }
    }

    /**
     * Builds a rule for a delimiter that wraps a span. The match only counts when
     * both delimiter runs are free and the whole span is not opaque; the delimiter
     * runs are then recorded as markers.
     */
    private fun delimited(regex: Regex, kinds: List<TokenKind>) = InlineRule { ctx ->
        val region = ctx.line.substring(0, ctx.to)
        var pos = ctx.from
        while (pos < ctx.to) {
            val m = regex.find(region, pos) ?: break
            val s = m.range.first
            val e = m.range.last + 1
            val d = m.groupValues[1].length
            if (ctx.isFree(s, s + d) && ctx.isFree(e - d, e) && !ctx.isOpaque(s, e)) {
                ctx.emit(s, s + d, TokenKind.SYNTAX)
                for (kind in kinds) ctx.emit(s + d, e - d, kind)
                ctx.emit(e - d, e, TokenKind.SYNTAX)
                ctx.markMarker(s, s + d)
                ctx.markMarker(e - d, e)
                pos = maxOf(m.range.last + 1, m.range.first + 1)
            } else {
                pos = m.range.first + 1
            }
        }
    }

    val boldItalic = delimited(BOLD_ITALIC, listOf(TokenKind.BOLD, TokenKind.ITALIC))
    val bold = delimited(BOLD, listOf(TokenKind.BOLD))
    val strikethrough = delimited(STRIKE, listOf(TokenKind.STRIKETHROUGH))
    val highlight = delimited(HIGHLIGHT, listOf(TokenKind.HIGHLIGHT))
    val italicStar = delimited(ITALIC_STAR, listOf(TokenKind.ITALIC))
    val italicUnderscore = delimited(ITALIC_UNDERSCORE, listOf(TokenKind.ITALIC))

    val default: List<InlineRule> = listOf(
        code, comments, autolink, jsx, links,
        boldItalic, bold, strikethrough, highlight, italicStar, italicUnderscore,
    )
}

// Patterns, compiled once. The emphasis patterns avoid nested quantifiers:
// lazy `(.+?)` between `(?=\S)` and `(?<=\S)`.

private val CODE = Regex("(?<!`)(`+)(?!`)(.+?)(?<!`)\\1(?!`)")
private val MDX_COMMENT = Regex("""\{/\*.*?\*/\}""")
private val HTML_COMMENT = Regex("""<!--.*?-->""")
private val AUTOLINK = Regex("<((?:https?://|mailto:)[^>\\s]+)>")
// `{expr}` with optional one level of nested braces. Matched after code spans so
// code stays literal, and before bold so a `*` inside an expression isn't emphasis.
private val JSX_EXPRESSION = Regex("""\{(?:[^{}]|\{[^{}]*\})*\}""")
private val JSX_TAG = Regex(
    """<(/?)([A-Za-z][\w.:-]*)?((?:\s+[^\s=/>"'{}]+(?:\s*=\s*(?:"[^"]*"|'[^']*'|\{(?:[^{}]|\{[^{}]*\})*\}))?)*)\s*(/?)>""",
)
private val JSX_TAG_OPEN_EOL = Regex(
    """<([A-Za-z][\w.:-]*)((?:\s+[^\s=/>"'{}]+(?:\s*=\s*(?:"[^"]*"|'[^']*'|\{[^{}]*\}))?)*)\s*$""",
)
private val JSX_ATTR = Regex(
    """([^\s=/>"'{}]+)(?:\s*=\s*("[^"]*"|'[^']*'|\{(?:[^{}]|\{[^{}]*\})*\}))?""",
)
private val IMAGE = Regex("""(!\[)([^\]]*)(\]\()([^)\s]*)((?:\s+"[^"]*")?\))""")
private val LINK = Regex("""(\[)([^\]]+)(\]\()([^)\s]*)((?:\s+"[^"]*")?\))""")
private val BARE_URL = Regex("""https?://[^\s<>()\[\]]+[^\s<>()\[\].,;:!?'"]""")
private val BOLD_ITALIC = Regex("""(\*\*\*|___)(?=\S)(.+?)(?<=\S)\1""")
private val BOLD = Regex("""(\*\*|__)(?=\S)(.+?)(?<=\S)\1""")
private val STRIKE = Regex("""(~~)(?=\S)(.+?)(?<=\S)~~""")
private val HIGHLIGHT = Regex("""(==)(?=\S)(.+?)(?<=\S)==""")
private val ITALIC_STAR = Regex("""(?<![*\\])(\*)(?![\s*])(.+?)(?<![\s*\\])\*(?!\*)""")
private val ITALIC_UNDERSCORE = Regex("""(?<![\w_\\])(_)(?![\s_])(.+?)(?<![\s_\\])_(?![\w_])""")
