/*
 * Renders the notices empty state: a muted bell icon above a localized message, stacked in a
 * centered column with 8dp between them and padded 16dp sideways and 20dp vertically.
 */
package xyz.velmelix.memo.feature.notices.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.NotificationsNone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.resources.Res

internal val NoticesEmptyContent: @Composable () -> Unit = {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The null contentDescription means accessibility services skip the icon and rely on the
        // text below it.
        Icon(
            imageVector = Icons.Rounded.NotificationsNone,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Shares the icon's onSurfaceVariant color so the icon and text read as one muted
        // placeholder.
        Text(
            text = stringResource(Res.string.notices_empty),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
