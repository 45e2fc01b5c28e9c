/*
 * Holds reusable composable content: two RowScope bodies and one empty body. Each RowScope body
 * lays out an 18 dp icon, an 8 dp spacer and a localized label. Because their receiver is
 * RowScope, they can only be invoked inside a row, where these three pieces sit side by side.
 */
package xyz.velmelix.memo.feature.tiles.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SlowMotionVideo
import androidx.compose.material.icons.rounded.Translate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.dictation_show_translation
import xyz.velmelix.memo.resources.dictation_slow

internal object WordTilesUiPieces {
    /**
     * The icon has no content description, so only the text, read from the dictation_slow
     * resource, labels this row.
     */
    internal val listenSlowLabel: @Composable (RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Rounded.SlowMotionVideo,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(8.dp))
        Text(stringResource(Res.string.dictation_slow))
    }

    /**
     * Uses the same layout as the row above, with the Translate icon and the
     * dictation_show_translation label.
     */
    internal val showTranslationLabel: @Composable (RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Rounded.Translate,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(8.dp))
        Text(stringResource(Res.string.dictation_show_translation))
    }

    /**
     * Empty content that renders nothing when invoked.
     */
    internal val noToolbar: @Composable (() -> Unit) = {
    }
}
