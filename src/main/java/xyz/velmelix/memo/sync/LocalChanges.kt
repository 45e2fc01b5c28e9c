/*
 * changed increments atomically, so concurrent calls are never lost. StateFlow collectors may
 * still skip intermediate revisions and see only the latest.
 */
package xyz.velmelix.memo.sync

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** App-wide signal that local data was mutated: [changed] bumps [revision]. */
object LocalChanges {
    private val counter = MutableStateFlow(0L)
    val revision: StateFlow<Long> = counter

    fun changed() = counter.update { it + 1 }
}
