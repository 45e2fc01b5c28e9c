/*
 * Two composables surface background sync state. SyncingIndicator turns a boolean into a delayed
 * spinner kept in local state. SyncProgressCard draws a SyncProgress snapshot as a ring and a
 * percentage. Both draw nothing unless their condition holds, so callers can place them without
 * checks.
 */
package xyz.velmelix.memo.feature.account.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.core.ui.components.KnotProgressIndicator
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.account_syncing
import xyz.velmelix.memo.resources.sync_loading_sets
import xyz.velmelix.memo.sync.SyncProgress
import kotlin.time.Duration.Companion.milliseconds

/**
 * Wait in milliseconds before the spinner appears; a sync that ends sooner is never shown.
 */
private const val SHOW_SYNCING_AFTER_MILLIS = 1_000L

/** Minimum number of sets in a sync for the progress card to be shown; smaller syncs stay invisible. */
const val BIG_SYNC_FILES = 5

@Composable
fun SyncingIndicator(
    syncing: Boolean,
    modifier: Modifier = Modifier,
) {
    // Show the spinner only when syncing lasts longer than a threshold, so short syncs do not
    // flicker, and hide it the moment syncing stops.
    var visible by remember { mutableStateOf(false) }
    // The effect restarts whenever syncing changes, and the running delay is cancelled then. A
    // sync that lasts 700 ms therefore never sets visible to true.
    LaunchedEffect(syncing) {
        if (syncing) {
            delay(SHOW_SYNCING_AFTER_MILLIS.milliseconds)
            visible = true
        } else {
            visible = false
        }
    }
    // This return must stay after the LaunchedEffect, so the effect is registered even while
    // hidden and can later make the spinner visible.
    if (!visible) return

    val description = stringResource(Res.string.account_syncing)
    // The spinner has no text, so this semantics description is what screen readers announce.
    Box(
        modifier = modifier
            .size(48.dp)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        KnotProgressIndicator(modifier = Modifier.size(24.dp))
    }
}

/**
 * A card that appears only when at least [BIG_SYNC_FILES] sets are being downloaded, and disappears
 * when there is no progress to show — small syncs do not pull the user's attention.
 */
@Composable
fun SyncProgressCard(
    progress: SyncProgress?,
    compact: Boolean,
    modifier: Modifier = Modifier,
) {
    progress ?: return
    // Besides hiding small syncs, this keeps total at 5 or more, so the divisions below never
    // divide by zero.
    if (progress.total < BIG_SYNC_FILES) return

    // Compact layouts get narrower side padding, 16 dp instead of 48 dp.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = if (compact) 16.dp else 48.dp, vertical = 4.dp),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.secondaryContainer,
        contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Progress is the done fraction, for example 3 of 8 sets gives 0.375.
            KnotProgressIndicator(
                progress = { progress.done.toFloat() / progress.total },
                modifier = Modifier.size(40.dp),
            )
            // Integer math multiplies before dividing, so 3 of 8 shows 37 (truncated). Dividing
            // first would always give 0 until the sync finishes.
            Text(
                text = stringResource(Res.string.sync_loading_sets, progress.done * 100 / progress.total),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
