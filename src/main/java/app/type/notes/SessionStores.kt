/*
 * Hands out ViewModelStoreOwners backed by per-nonce stores that live as long as this ViewModel,
 * clearing stores as they are dropped.
 */
package app.type.notes

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/** Keeps one ViewModelStore per session nonce. */
class SessionStores : ViewModel() {
    private val stores = HashMap<Long, ViewModelStore>()

    fun owner(nonce: Long): ViewModelStoreOwner {
        // Repeated calls with the same nonce reuse one store, so its ViewModels persist.
        val store = stores.getOrPut(nonce) { ViewModelStore() }
        return object : ViewModelStoreOwner {
            override val viewModelStore = store
        }
    }

    /** Drops every store but [nonce]'s, clearing its ViewModels. */
    fun retainOnly(nonce: Long?) {
        // Filtering copies the keys before removal, avoiding concurrent modification; a null nonce
        // drops every store.
        stores.keys.filter { it != nonce }.forEach { stores.remove(it)?.clear() }
    }

    override fun onCleared() {
        stores.values.forEach { it.clear() }
        stores.clear()
    }
}
