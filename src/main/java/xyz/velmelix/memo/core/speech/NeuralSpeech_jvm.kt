/*
 * Provides the desktop neural speech service to Compose, loading it on the IO dispatcher only when
 * no instance is already cached.
 */
package xyz.velmelix.memo.core.speech

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalInspectionMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Desktop JVM neural pronunciation: starts from the already loaded [DesktopNeuralSpeech]
 * instance, or loads it off the main thread on first composition.
 */
@Composable
fun rememberNeuralSpeech(): NeuralSpeech? {
    // No neural engine in inspection mode (previews).
    if (LocalInspectionMode.current) return null
    // Starts from DesktopNeuralSpeech.loaded, so callers see null until the background get()
    // finishes and the state change recomposes them.
    val instance by produceState(DesktopNeuralSpeech.loaded) {
        if (value == null) {
            value = withContext(Dispatchers.IO) { DesktopNeuralSpeech.get() }
        }
    }
    return instance
}
