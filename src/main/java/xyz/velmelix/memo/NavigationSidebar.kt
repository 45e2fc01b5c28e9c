/*
 * Renders the app's top-level destination switchers as a side rail with an add button and as a
 * bottom bar. Both draw the same filtered list of screens, highlight the entry equal to the passed
 * current screen and hand the chosen screen back through a callback. Neither holds navigation
 * state: the caller owns the current screen and must pass the updated value back in for the
 * highlight to move.
 */
package xyz.velmelix.memo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource

// Screens that appear in the navigation rail and bar.
private val navigationDestinations = AppScreen.entries.filter { it.inNavigation }

/**
 * Builds a rail whose header holds a floating add button wired straight to onAddClick, above a
 * column of destination items.
 */
@Composable
internal fun MemoNavigationRail(
    currentScreen: AppScreen,
    onNavigate: (AppScreen) -> Unit,
    onAddClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Zero insets on every side mean the rail adds no system-bar padding of its own, so any inset
    // handling has to come through the modifier the caller passes.
    val insets = WindowInsets(0, 0, 0, 0)
    NavigationRail(
        modifier = modifier,
        containerColor = MaterialTheme.colorScheme.surfaceContainer,
        header = {
            FloatingActionButton(
                onClick = onAddClick,
                modifier = Modifier.padding(top = 20.dp),
                containerColor = MaterialTheme.colorScheme.primaryContainer,
                contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
            ) {
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                )
            }
        },
        windowInsets = insets,
    ) {
        // weight(1f) gives the column the rail height left below the header, so verticalScroll has
        // a bounded height and scrolls when the items do not fit.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(top = 28.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // An item is highlighted only when it equals currentScreen, so a current screen whose
            // inNavigation is false leaves no item selected; labels are cut to one line with an
            // ellipsis.
            navigationDestinations.forEach { screen ->
                NavigationRailItem(
                    selected = screen == currentScreen,
                    onClick = { onNavigate(screen) },
                    icon = { Icon(screen.icon, contentDescription = null) },
                    label = {
                        Text(
                            stringResource(screen.title),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    },
                )
            }
        }
    }
}

/**
 * Bottom-bar counterpart of the rail, with the same destinations and selection rule but no add
 * button and the bar's default window insets.
 */
@Composable
internal fun MemoNavigationBar(
    currentScreen: AppScreen,
    onNavigate: (AppScreen) -> Unit,
    modifier: Modifier = Modifier,
) {
    NavigationBar(
        modifier = modifier,
        containerColor = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        // Items keep the declaration order of AppScreen.entries, because the filter preserves
        // order.
        navigationDestinations.forEach { screen ->
            NavigationBarItem(
                selected = screen == currentScreen,
                onClick = { onNavigate(screen) },
                icon = { Icon(screen.icon, contentDescription = null) },
                label = {
                    Text(
                        stringResource(screen.title),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                },
            )
        }
    }
}
