/*
 * Keeps one desktop scheduler across recompositions via remember and calls dispose when the
 * composable leaves the composition.
 */
package xyz.velmelix.memo.core.reminders

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember

@Composable
fun rememberReminderScheduler(): ReminderScheduler {
    val scheduler = remember { DesktopReminderScheduler() }
    DisposableEffect(scheduler) { onDispose { scheduler.dispose() } }
    return scheduler
}
