package app.type.markdown

/** Inline scanner applied to a line segment. */
fun interface InlineRule {
    /** Tokenizes the line segment `[ctx.from, ctx.to)`; positions via regex
     *  indices absolute in [ctx.line], emitted through `ctx.emit`. */
    fun apply(ctx: InlineContext)
}
