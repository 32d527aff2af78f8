package app.type.data.publish

/** A page on the site, keyed by the note's uid. For a private page [url] holds the key in its fragment. */
data class PublishedPage(
    val uid: String,
    val slug: String,
    val title: String,
    val url: String,
    val private: Boolean = false,
    val hasPassword: Boolean = false,
)
