/*
 * Keeps composable values alive beyond the composition by storing them in a map held by a
 * ViewModel of the current owner, keyed by string.
 */
package xyz.velmelix.memo.core.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Like `remember`, but the value is stored in a `ViewModel` of the current
 * ViewModelStoreOwner, so it outlives the composition under the given [key].
 * Falls back to plain `remember` when no ViewModelStoreOwner is available (e.g. Preview).
 */
@Composable
fun <T> rememberRetained(key: String, init: () -> T): T {
    // Without an owner, the value lives only as long as this composition.
    if (LocalViewModelStoreOwner.current == null) return remember { init() }

    // The factory is rebuilt on each call, but viewModel only uses it when the owner has no
    // RetainedValues yet.
    val factory = InitializerViewModelFactoryBuilder()
        .apply { addInitializer(RetainedValues::class) { RetainedValues() } }
        .build()
    val store: RetainedValues = viewModel(factory = factory)

    @Suppress("UNCHECKED_CAST")
    return remember(store, key) {
        // getOrPut runs init only on the first request for a key per owner, and the stored value
        // is cast back to T without a check.
        store.values.getOrPut(key) { init() } as T
    }
}

/**
 * There is one instance per owner, shared by every key, so two calls with the same key share one
 * value.
 */
private class RetainedValues : ViewModel() {
    val values = mutableMapOf<String, Any?>()
}
