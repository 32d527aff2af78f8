package app.type

import android.content.Context

/** Resolves the dependency container from any context. */
val Context.container: AppContainer get() = (applicationContext as TypeApp).container
