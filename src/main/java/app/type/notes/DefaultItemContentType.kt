package app.type.notes

/** The file list's default `contentType` lambda: no content type for any item. */
object DefaultItemContentType : Function1<Any?, Any?> {
    /**
     * The argument is ignored, so every item gets a null content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
