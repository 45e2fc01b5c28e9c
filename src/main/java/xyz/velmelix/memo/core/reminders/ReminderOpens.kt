/*
 * Shared tap counter: notification code increments pending, and the app reads and resets it with
 * take; as Compose state, changes to pending recompose its readers.
 */
package xyz.velmelix.memo.core.reminders

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * Counts taps on reminder notifications until the app takes them with
 * `take()`; `opened()` is called by the platform notification code.
 */
object ReminderOpens {
    var pending by mutableIntStateOf(0)
        private set

    fun opened() {
        pending++
    }

    /**
     * Returns the count before resetting it, so three taps give 3 and leave 0.
     */
    fun take(): Int = pending.also { pending = 0 }
}
