/*
 * Draws the app's top bar as one fixed-height row: a two-tone wordmark on the left, then a
 * weighted spacer that pushes the sync indicator and notices button to the right edge. The caller
 * owns all state, and the notice list, sync flag and callbacks pass straight through to the child
 * composables.
 */
package xyz.velmelix.memo

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import xyz.velmelix.memo.core.ui.theme.MemoTheme
import xyz.velmelix.memo.feature.account.ui.SyncingIndicator
import xyz.velmelix.memo.feature.notices.presentation.AppNotice
import xyz.velmelix.memo.feature.notices.ui.NoticesButton

@Composable
fun AppTopBar(
    compact: Boolean,
    notices: List<AppNotice>,
    onNotice: (AppNotice) -> Unit,
    onDismissNotice: (AppNotice) -> Unit = {},
    syncing: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Height is fixed at 64dp; compact layouts use 16dp start and 12dp end padding, and wider ones
    // use 48dp on both sides.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .fillMaxWidth()
            .height(64.dp)
            .padding(start = if (compact) 16.dp else 48.dp, end = if (compact) 12.dp else 48.dp),
    ) {
        val wordmark = buildAnnotatedString {
            append("aprenzo")
            // This span's primary color overrides the onSurface color that Text applies to the
            // rest of the wordmark.
            withStyle(SpanStyle(color = MaterialTheme.colorScheme.primary)) { append("!") }
        }
        Text(wordmark, style = MemoTheme.typeExtras.logo, color = MaterialTheme.colorScheme.onSurface)
        // Pushes the right cluster to the end of the bar.
        Spacer(Modifier.weight(1f))
        // Global sync-in-progress signal.
        SyncingIndicator(syncing = syncing)
        // Without a dismiss callback the default no-op is used, so dismissing does nothing here.
        NoticesButton(notices = notices, onNotice = onNotice, onDismiss = onDismissNotice)
    }
}
