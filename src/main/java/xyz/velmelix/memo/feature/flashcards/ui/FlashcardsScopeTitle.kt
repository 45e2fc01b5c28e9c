/*
 * The title of a flashcards round: the set's title, or the default set name, followed by the
 * list filter it was opened with.
 */
package xyz.velmelix.memo.feature.flashcards.ui

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.feature.flashcards.presentation.FlashcardsScope
import xyz.velmelix.memo.feature.sets.ui.labelRes
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.set_default_name

/** "Set · Filter", or just the set when the round has no filter. */
@Composable
internal fun flashcardsScopeTitle(scope: FlashcardsScope): String {
    val title = scope.setTitle ?: stringResource(Res.string.set_default_name)
    return scope.filter?.let { title + " · " + stringResource(it.labelRes) } ?: title
}
