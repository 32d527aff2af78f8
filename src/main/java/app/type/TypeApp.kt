package app.type

import android.app.Application
import android.content.Context
import kotlinx.coroutines.launch

/** Application singleton: builds the dependency container once per process. */
class TypeApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Must run before the launch below and any Context.container read, since reading an unset
        // lateinit throws.
        container = AppContainer(this)
        // Prepare folders and seed the introduction before the first sync.
        container.appScope.launch {
            container.notes.ensureComponentsFolder()
            Introduction.seedOnce(this@TypeApp, container.notes)
            container.sync.requestSync(0L)
        }
    }
}

/** Resolves the dependency container from any context. */
val Context.container: AppContainer get() = (applicationContext as TypeApp).container
