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
import xyz.velmelix.memo.resources.notices_empty
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Inbox
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import org.jetbrains.compose.resources.pluralStringResource
import xyz.velmelix.memo.core.ui.theme.MemoTheme
import xyz.velmelix.memo.feature.notices.presentation.AppNotice
import xyz.velmelix.memo.feature.notices.presentation.badgeCount
import xyz.velmelix.memo.feature.settings.paceAdviceText
import xyz.velmelix.memo.feature.update.domain.UpdateStatus
import xyz.velmelix.memo.feature.update.ui.updateStatusText
import xyz.velmelix.memo.resources.inbox_fill
import xyz.velmelix.memo.resources.notice_caught_up
import xyz.velmelix.memo.resources.notice_caught_up_all
import xyz.velmelix.memo.resources.notice_inbox
import xyz.velmelix.memo.resources.notices_seen
import xyz.velmelix.memo.resources.notices_title
import xyz.velmelix.memo.resources.pace_advice_not_now
import xyz.velmelix.memo.resources.pace_advice_switch
import xyz.velmelix.memo.resources.set_default_name
import xyz.velmelix.memo.resources.update_action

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

/*
 * Renders a bell icon button that opens a dropdown panel listing in-app notices, each drawn as a
 * card whose icon, colours, text and buttons depend on the AppNotice subtype. NoticesButton holds
 * the only local state, an open flag. The icon button sets it, and every card callback clears it
 * before passing the notice to onNotice or onDismiss, so the panel closes whenever a notice is
 * acted on. The badge number comes from badgeCount rather than from the list size. NoticeCard is
 * the shared layout for every notice kind, and EmptyNotices fills the panel when the list is
 * empty.
 */
/**
 * Largest count shown exactly on the badge; any larger count is shown as 99+.
 */
private const val MAX_BADGE = 99

/**
 * Hosts the trigger and its dropdown in one Box. onNotice receives a card's button press or tap,
 * and onDismiss receives the close icon of a pace suggestion. onDismiss defaults to a no-op, in
 * which case dismissing only closes the panel.
 */
@Composable
internal fun NoticesButton(
    notices: List<AppNotice>,
    onNotice: (AppNotice) -> Unit,
    modifier: Modifier = Modifier,
    onDismiss: (AppNotice) -> Unit = {},
) {
    // Not keyed on notices, so the panel stays open or closed across changes to the list; only the
    // setters in this function change it.
    var open by remember { mutableStateOf(false) }
    // Recomputed from the current list on every recomposition; at zero the badge is omitted and
    // the outlined bell is shown.
    val badge = notices.badgeCount()
    Box(modifier, contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { open = true }) {
            BadgedBox(badge = {
                if (badge > 0) {
                    // For example, a count of 150 renders as 99+, while 99 renders as 99.
                    Badge { Text(if (badge > MAX_BADGE) "$MAX_BADGE+" else badge.toString()) }
                }
            }) {
                // Uses the filled bell when the badge count is positive and the outlined bell
                // otherwise; the content description is the panel title in both states.
                Icon(
                    if (badge > 0) Icons.Rounded.Notifications else Icons.Rounded.NotificationsNone,
                    contentDescription = stringResource(Res.string.notices_title),
                )
            }
        }
        // Tapping outside or pressing back clears open. The width stays between 320 and 400dp
        // whatever the length of the card text.
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            modifier = Modifier.widthIn(min = 320.dp, max = 400.dp),
            shape = MaterialTheme.shapes.extraLarge,
        ) {
            Text(
                text = stringResource(Res.string.notices_title),
                modifier = Modifier.padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 8.dp),
                style = MaterialTheme.typography.titleMedium,
            )
            // Stacks the cards with 8dp gaps. The side padding insets them from the menu edges,
            // while the title above uses its own 20dp inset.
            Column(
                modifier = Modifier
                    .padding(horizontal = 12.dp)
                    .padding(bottom = 4.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // An empty list shows only this placeholder, and the forEach below then renders
                // nothing.
                if (notices.isEmpty()) {
                    EmptyNotices()
                }
                // Each card callback calls close first and then forwards the notice, so the panel
                // is already dismissed when the caller handles it.
                notices.forEach { notice ->
                    val close = remember { { open = false } }
                    // Inbox and update cards respond to both their button and a tap on the card.
                    // Pace suggestions respond only to their button and their close icon, and the
                    // close icon goes to onDismiss. Caught-up cards have no button and respond to
                    // a tap or the close icon, both through onNotice. A null set title falls back
                    // to the default set name. The inbox plural is chosen by count, which is also
                    // passed as a format argument. Update cards switch to error colours while sync
                    // is paused.
                    when (notice) {
                        is AppNotice.InboxWaiting -> NoticeCard(
                            icon = Icons.Rounded.Inbox,
                            iconContainer = MemoTheme.extendedColors.sunContainer,
                            iconTint = MemoTheme.extendedColors.onSunContainer,
                            text = pluralStringResource(
                                Res.plurals.notice_inbox,
                                notice.count,
                                notice.setTitle ?: stringResource(Res.string.set_default_name),
                                notice.count,
                            ),
                            action = stringResource(Res.string.inbox_fill),
                            onAction = { close(); onNotice(notice) },
                            onClick = { close(); onNotice(notice) },
                        )
                        is AppNotice.PaceSuggestion -> NoticeCard(
                            icon = Icons.Rounded.Speed,
                            iconContainer = MaterialTheme.colorScheme.secondaryContainer,
                            iconTint = MaterialTheme.colorScheme.onSecondaryContainer,
                            text = paceAdviceText(notice.advice),
                            action = stringResource(Res.string.pace_advice_switch),
                            onAction = { close(); onNotice(notice) },
                            onDismiss = { close(); onDismiss(notice) },
                            dismissLabel = stringResource(Res.string.pace_advice_not_now),
                        )
                        is AppNotice.Update -> NoticeCard(
                            icon = Icons.Rounded.SystemUpdate,
                            iconContainer = if (notice.status is UpdateStatus.SyncPaused)
                                MaterialTheme.colorScheme.errorContainer
                            else MaterialTheme.colorScheme.secondaryContainer,
                            iconTint = if (notice.status is UpdateStatus.SyncPaused)
                                MaterialTheme.colorScheme.onErrorContainer
                            else MaterialTheme.colorScheme.onSecondaryContainer,
                            text = updateStatusText(notice.status),
                            action = stringResource(Res.string.update_action),
                            onAction = { close(); onNotice(notice) },
                            onClick = { close(); onNotice(notice) },
                        )
                        is AppNotice.CaughtUp -> NoticeCard(
                            icon = Icons.Rounded.CheckCircle,
                            iconContainer = MaterialTheme.colorScheme.primaryContainer,
                            iconTint = MaterialTheme.colorScheme.onPrimaryContainer,
                            text = stringResource(
                                Res.string.notice_caught_up,
                                notice.setTitle ?: stringResource(Res.string.set_default_name),
                            ),
                            onClick = { close(); onNotice(notice) },
                            onDismiss = { close(); onNotice(notice) },
                            dismissLabel = stringResource(Res.string.notices_seen),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Placeholder card with the same shape and colour as NoticeCard, showing a decorative icon and the
 * all-caught-up message.
 */
@Composable
private fun EmptyNotices() {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLowest,
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Rounded.NotificationsNone,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(10.dp))
            Text(
                text = stringResource(Res.string.notice_caught_up_all),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Shared card layout: a tinted circular icon, the message with an optional text button under it,
 * and an optional close icon on the right. The button appears only when action is non-null, and
 * the close icon only when onDismiss is non-null. The whole card is tappable only when onClick is
 * non-null. dismissLabel is used as the close icon's content description.
 */
@Composable
private fun NoticeCard(
    icon: ImageVector,
    iconContainer: Color,
    iconTint: Color,
    text: String,
    action: String? = null,
    onAction: () -> Unit = {},
    onClick: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
    dismissLabel: String? = null,
) {
    // Defined once as a lambda so that both Surface branches below render the same content.
    val content = @Composable {
        // Bottom padding drops from 12dp to 4dp when a text button sits under the message, because
        // the button brings its own vertical padding. End padding is only 4dp so the close icon
        // sits close to the edge.
        Row(modifier = Modifier.padding(start = 12.dp, top = 12.dp, end = 4.dp, bottom = if (action == null) 12.dp else 4.dp)) {
            // A 36dp circle filled with the container colour, with a 20dp tinted icon centred in
            // it. The icon has no content description, so the message text carries the meaning.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(iconContainer),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = iconTint,
                )
            }
            Spacer(Modifier.width(12.dp))
            // Takes all the width left between the icon and the optional close button. The 6dp top
            // inset lowers the first line below the top of the circle. The 8dp end padding is
            // applied only when there is no close button, keeping text off the card edge.
            Column(modifier = Modifier.weight(1f).padding(top = 6.dp, end = if (onDismiss == null) 8.dp else 0.dp)) {
                Text(text, style = MaterialTheme.typography.bodyMedium)
                if (action != null) {
                    // Shifted 12dp left to offset TextButton's horizontal content padding, so the
                    // button label lines up with the left edge of the message.
                    TextButton(
                        onClick = onAction,
                        modifier = Modifier.offset(x = (-12).dp),
                    ) { Text(action) }
                }
            }
            // Shrunk to 36dp, matching the icon circle, so the close icon does not make the card
            // taller.
            if (onDismiss != null) {
                IconButton(onClick = onDismiss, modifier = Modifier.size(36.dp)) {
                    Icon(
                        Icons.Rounded.Close,
                        contentDescription = dismissLabel,
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
        }
    }
    // Shape, colour and full width are shared by both Surface variants, so clickable and plain
    // cards look the same apart from click handling.
    val shape = MaterialTheme.shapes.large
    val color = MaterialTheme.colorScheme.surfaceContainerLowest
    val modifier = Modifier.fillMaxWidth()
    // Only clickable cards get the clickable Surface overload.
    if (onClick != null) {
        Surface(
            onClick = onClick,
            modifier = modifier,
            shape = shape,
            color = color,
        ) { content() }
    } else {
        Surface(
            modifier = modifier,
            shape = shape,
            color = color,
        ) { content() }
    }
}
