/*
 * Renders app-update state in Compose: a mapper from UpdateStatus to localized text, an inline
 * banner, and a full-screen stop screen. The banner gets its label from updateStatusText, so the
 * text and the banner's colour choice both depend on the same status value. None of these
 * composables keep state. User actions go out only through the onUpdate and onLater callbacks, and
 * the caller decides which composable to show. The Stopped branch of the mapper and the stop
 * screen fall back to the same default text when no message is given.
 */
package xyz.velmelix.memo.feature.update.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.feature.sets.ui.shortDate
import xyz.velmelix.memo.feature.update.domain.SyncPauseReason
import xyz.velmelix.memo.feature.update.domain.UpdateStatus
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.update_available
import xyz.velmelix.memo.resources.update_download_install
import xyz.velmelix.memo.resources.update_later
import xyz.velmelix.memo.resources.update_stopped_text
import xyz.velmelix.memo.resources.update_stopped_title
import xyz.velmelix.memo.resources.update_sync_paused
import xyz.velmelix.memo.resources.update_sync_paused_newer
import xyz.velmelix.memo.resources.update_will_pause

/** Bir günün milisaniye karşılığı (gün*86400000 → ms). */
private const val DAY_MILLIS = 86_400_000L

/** Durumun kullanıcıya gösterilecek metni. [UpdateStatus.Stopped] kendi mesajını taşır (yoksa durum dizgesi). */
@Composable
fun updateStatusText(status: UpdateStatus): String = when (status) {
    // UpToDate yields an empty string without a resource lookup. The when has no else branch, so
    // any new status subtype must get its own branch here.
    UpdateStatus.UpToDate -> ""
    is UpdateStatus.Available -> stringResource(Res.string.update_available)
    is UpdateStatus.SyncWillPause ->
        stringResource(Res.string.update_will_pause, shortDate(status.fromDay * DAY_MILLIS))
    is UpdateStatus.SyncPaused ->
        stringResource(
            if (status.reason == SyncPauseReason.NEWER_DATA) Res.string.update_sync_paused_newer
            else Res.string.update_sync_paused,
        )
    is UpdateStatus.Stopped ->
        status.message ?: stringResource(Res.string.update_stopped_text)
}

/**
 * Güncelleme durumu şeridi: durum metni, "Daha sonra" ve güncelleme düğmesi.
 *
 * Renk eşlemesi: paused → errorContainer/onErrorContainer (bulut-yok simgesi, "Daha sonra" yok);
 * diğer (available/sync-will-pause) → secondaryContainer/onSecondaryContainer.
 */
@Composable
fun UpdateBanner(
    status: UpdateStatus,
    compact: Boolean,
    onUpdate: () -> Unit,
    onLater: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Senkron durduysa şerit hata renkleriyle gösterilir.
    val paused = status is UpdateStatus.SyncPaused
    // Container and content colours are chosen from the same flag, so the text always contrasts
    // with its own background.
    val container = if (paused) MaterialTheme.colorScheme.errorContainer
    else MaterialTheme.colorScheme.secondaryContainer
    val content = if (paused) MaterialTheme.colorScheme.onErrorContainer
    else MaterialTheme.colorScheme.onSecondaryContainer
    // Dar düzende daha küçük yatay kenar boşluğu.
    val hPad = if (compact) 16.dp else 24.dp

    // Passing content as contentColor lets the Icon and Text below inherit it, so neither needs an
    // explicit colour.
    Surface(
        modifier = modifier.fillMaxWidth().padding(horizontal = hPad, vertical = 8.dp),
        shape = MaterialTheme.shapes.large,
        color = container,
        contentColor = content,
    ) {
        Row(
            modifier = Modifier.padding(start = 16.dp, end = 8.dp, top = 12.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The null contentDescription marks the icon as decorative, because the text beside it
            // carries the meaning.
            Icon(
                if (paused) Icons.Rounded.CloudOff else Icons.Rounded.SystemUpdate,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text all width the buttons leave free, so long text wraps
            // instead of pushing the buttons off the row.
            Text(updateStatusText(status), modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium)
            if (!paused) {
                TextButton(onClick = onLater) {
                    // The colour is set explicitly because a TextButton would otherwise use its
                    // own default colour instead of the banner's content colour.
                    Text(stringResource(Res.string.update_later), color = content)
                }
            }
            // This button appears in every state, including paused, and keeps the default Button
            // colours rather than the banner's.
            Button(onClick = onUpdate) { Text(stringResource(Res.string.update_download_install)) }
        }
    }
}

/**
 * Tam ekran durma ekranı: simge, başlık, açıklama ve güncelleme düğmesi.
 * [message] yoksa varsayılan durma metni gösterilir.
 */
@Composable
fun UpdateStoppedScreen(message: String?, onUpdate: () -> Unit) {
    // The Box fills the screen and covers whatever lies beneath it with the surface colour, then
    // centres its single child.
    Box(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn comes before padding, so the padding sits inside the 420 dp cap: content is at
        // most 420 − 2 × 24 = 372 dp wide on large screens.
        Column(
            modifier = Modifier.widthIn(max = 420.dp).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The icon and title are coloured explicitly, because this screen has no Surface to
            // supply a content colour.
            Icon(
                Icons.Rounded.SystemUpdate,
                null,
                modifier = Modifier.size(56.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Text(
                stringResource(Res.string.update_stopped_title),
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
            )
            // A null message falls back to the same default text that updateStatusText uses for
            // Stopped.
            Text(
                message ?: stringResource(Res.string.update_stopped_text),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            // This is the only action on the screen, so the user can only leave it through
            // onUpdate.
            Button(onClick = onUpdate) { Text(stringResource(Res.string.update_download_install)) }
        }
    }
}
