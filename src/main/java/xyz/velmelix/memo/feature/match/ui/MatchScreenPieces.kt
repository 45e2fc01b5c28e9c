/*
 * Defines two composable lambdas held as top-level values: a rounded close icon, and a centred
 * legend pairing KeyCap labels with localized captions. Each is built once and fits any
 * no-argument composable slot.
 */
package xyz.velmelix.memo.feature.match.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.feature.training.KeyCap
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.cd_close_training
import xyz.velmelix.memo.resources.match_key_deselect
import xyz.velmelix.memo.resources.match_key_translation
import xyz.velmelix.memo.resources.match_key_word

/**
 * The content description comes from a string resource, giving screen readers a label for an icon
 * that shows no text.
 */
internal val closeIcon: @Composable (() -> Unit) =
    {
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = stringResource(Res.string.cd_close_training),
        )
    }

/**
 * fillMaxWidth with Alignment.Center keeps the legend centred across the full width, inside 24dp
 * of padding.
 */
internal val keyboardLegend: @Composable (() -> Unit) =
    {
        Box(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // spacedBy(8.dp) puts 8dp between every child, so each caption sits 8dp from its key,
            // and each 12dp spacer widens the gap between pairs to 8 + 12 + 8 = 28dp.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Key labels are literal strings and stay the same in every locale; only the
                // captions are translated.
                KeyCap("1–6")
                Text(
                    text = stringResource(Res.string.match_key_word),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.width(12.dp))
                KeyCap("A–F")
                Text(
                    text = stringResource(Res.string.match_key_translation),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.width(12.dp))
                KeyCap("Esc")
                Text(
                    text = stringResource(Res.string.match_key_deselect),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
