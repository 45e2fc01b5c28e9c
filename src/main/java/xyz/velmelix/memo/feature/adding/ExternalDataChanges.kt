/*
 * Holds one Compose snapshot integer: reading it during composition subscribes to it, and only
 * changed() can write it.
 */
package xyz.velmelix.memo.feature.adding

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * Observable revision counter that code can bump via [changed] to mark the data as changed from
 * outside, so observers can reload.
 */
object ExternalDataChanges {
    var revision by mutableIntStateOf(0)
        private set

    fun changed() {
        revision++
    }
}
