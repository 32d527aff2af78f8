package app.type

/** Best-effort unpublish; failures are swallowed. */
internal suspend fun unpublishQuietly(container: AppContainer, uid: String) {
    // Any exception from unpublish is discarded, so callers cannot tell success from failure.
    runCatching { container.publisher.unpublish(uid) }
}
