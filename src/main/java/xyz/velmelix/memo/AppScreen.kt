/*
 * Enumerates the app's screens, pairing each with a title string resource, an icon and a flag for
 * whether it appears in the navigation bar. The three training-related screens share the Style or
 * Link icons and are kept out of navigation.
 */
package xyz.velmelix.memo

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CollectionsBookmark
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.School
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Style
import androidx.compose.ui.graphics.vector.ImageVector
import org.jetbrains.compose.resources.StringResource
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.method_flashcards
import xyz.velmelix.memo.resources.method_match
import xyz.velmelix.memo.resources.nav_learn
import xyz.velmelix.memo.resources.nav_settings
import xyz.velmelix.memo.resources.nav_sets
import xyz.velmelix.memo.resources.nav_training

internal enum class AppScreen(
    val title: StringResource,
    val icon: ImageVector,
    val inNavigation: Boolean = true
) {
    DASHBOARD(Res.string.nav_learn, Icons.Rounded.School),
    SETS(Res.string.nav_sets, Icons.Rounded.CollectionsBookmark),
    TRAINING(Res.string.nav_training, Icons.Rounded.Style, inNavigation = false),
    FLASHCARDS(Res.string.method_flashcards, Icons.Rounded.Style, inNavigation = false),
    MATCH(Res.string.method_match, Icons.Rounded.Link, inNavigation = false),
    SETTINGS(Res.string.nav_settings, Icons.Rounded.Settings);

    /**
     * TRAINING, FLASHCARDS and MATCH count as training. These are the same screens that set
     * inNavigation to false, but the two properties are defined separately and must be kept in
     * step by hand.
     */
    val isTraining: Boolean
        get() = this == TRAINING || this == FLASHCARDS || this == MATCH
}
