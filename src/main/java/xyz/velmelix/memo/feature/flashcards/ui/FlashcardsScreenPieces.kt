/*
 * Supplies fixed pieces of composable content for the flashcards screen as values on one object: a
 * close icon, slots that take a color, a centered row of keyboard hints, and a "back to set"
 * label. Because an object's vals are initialized once, every use gets the same lambda instance
 * instead of a new one on each recomposition. All visible text comes from stringResource, so it
 * follows the current locale, except the key cap captions, which are literal strings.
 */
package xyz.velmelix.memo.feature.flashcards.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.feature.training.KeyCap
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.cd_close_training
import xyz.velmelix.memo.resources.flashcards_back_to_set
import xyz.velmelix.memo.resources.flashcards_dont_remember
import xyz.velmelix.memo.resources.flashcards_key_flip
import xyz.velmelix.memo.resources.flashcards_key_undo
import xyz.velmelix.memo.resources.flashcards_remember

internal object FlashcardsScreenPieces {

    /**
     * The second argument of Icon is its content description, the text that accessibility services
     * read for this otherwise wordless close button.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Close, stringResource(Res.string.cd_close_training))
    }

    internal val noNextPrompt: @Composable () -> Unit = {
    }

    internal val silentFront: @Composable (Color) -> Unit = { _: Color ->
    }

    internal val silentBack: @Composable (Color) -> Unit = { _: Color ->
    }

    // Keyboard shortcut hints shown below the card.
    internal val keyboardHints: @Composable () -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // spacedBy(8.dp) also puts space on both sides of each Spacer. A key therefore sits
            // 8dp from its label, while one key-and-label pair sits 8 + 12 + 8 = 28dp from the
            // next.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each KeyCap comes just before the label for its action. These composables only
                // show hints and handle no key input.
                KeyCap("Space")
                Text(
                    text = stringResource(Res.string.flashcards_key_flip),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(modifier = Modifier.width(12.dp))
                KeyCap("←")
                Text(
                    text = stringResource(Res.string.flashcards_dont_remember),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(modifier = Modifier.width(12.dp))
                KeyCap("→")
                Text(
                    text = stringResource(Res.string.flashcards_remember),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(modifier = Modifier.width(12.dp))
                KeyCap("Ctrl Z")
                Text(
                    text = stringResource(Res.string.flashcards_key_undo),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }

    /**
     * This value and the next one draw the same label. The RowScope receiver lets either one fill
     * a row-shaped content slot, such as a button's.
     */
    internal val backToSetLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(Res.string.flashcards_back_to_set))
    }

    internal val compactBackToSetLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(Res.string.flashcards_back_to_set))
    }
}
