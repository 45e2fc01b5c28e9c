/*
 * Asks the given focus requester to focus its field and discards any exception, so the calling
 * coroutine carries on.
 */
package xyz.velmelix.memo.feature.training

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/** Requests focus for the answer field, ignoring any failure. */
internal suspend fun CoroutineScope.requestFocusEffect(
    input: FocusRequester,
) {
    runCatching { input.requestFocus() }
}
