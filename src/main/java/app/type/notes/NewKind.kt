package app.type.notes

/** The kinds of file that can be created. */
internal enum class NewKind {
    /**
     * Adding an entry makes every exhaustive when over NewKind need another branch.
     */
    MDX,
    JSX,
}
