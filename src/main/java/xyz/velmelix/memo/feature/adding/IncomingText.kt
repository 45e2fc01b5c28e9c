/*
 * Holds at most one text in Compose snapshot state, so a screen reading pending recomposes when
 * text arrives and can then claim it with take.
 */
package xyz.velmelix.memo.feature.adding

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/**
 * A single slot for text handed into the app, consumed once via [take]. [offer] ignores blank input.
 */
object IncomingText {
    var pending: String? by mutableStateOf(null)
        private set

    fun offer(text: String) {
        // Blank input keeps any earlier pending text, while non-blank input replaces it even if it
        // was never taken.
        if (text.isNotBlank()) pending = text
    }

    /** Takes and clears the pending text, or null if nothing is waiting. */
    fun take(): String? = pending.also { pending = null }
}
