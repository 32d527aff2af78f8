package app.type.data.publish

/** Who can open a published page. */
sealed class PageAccess {
    /** Anyone; listed on the site's index. */
    object Public : PageAccess()

    /**
     * Only with the full link (its key rides in the fragment). A null password keeps the page's
     * current one, an empty one removes it.
     */
    class Link(val password: String? = null) : PageAccess()
}
