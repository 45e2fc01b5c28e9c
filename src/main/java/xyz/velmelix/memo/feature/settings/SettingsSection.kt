/*
 * Lists the settings categories, pairing each string-resource title with a Material rounded icon
 * vector; entries returns them in declared order, from ACCOUNT through ADVANCED.
 */
package xyz.velmelix.memo.feature.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Smartphone
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.ui.graphics.vector.ImageVector
import org.jetbrains.compose.resources.StringResource
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.account_title
import xyz.velmelix.memo.resources.settings_learning_title
import xyz.velmelix.memo.resources.settings_section_advanced
import xyz.velmelix.memo.resources.settings_section_app
import xyz.velmelix.memo.resources.settings_section_exercises
import xyz.velmelix.memo.resources.settings_section_voice

/**
 * The settings categories, each with a title and an icon.
 */
enum class SettingsSection(
    val title: StringResource,
    val icon: ImageVector,
) {
    /**
     * ACCOUNT and LEARNING take their titles from account_title and settings_learning_title, while
     * the other sections use settings_section_ keys.
     */
    ACCOUNT(Res.string.account_title, Icons.Rounded.AccountCircle),
    LEARNING(Res.string.settings_learning_title, Icons.Rounded.Schedule),
    EXERCISES(Res.string.settings_section_exercises, Icons.Rounded.GridView),
    /**
     * The auto-mirrored VolumeUp icon flips horizontally in right-to-left layouts, unlike the
     * other icons here.
     */
    VOICE(Res.string.settings_section_voice, Icons.AutoMirrored.Rounded.VolumeUp),
    APP(Res.string.settings_section_app, Icons.Rounded.Smartphone),
    ADVANCED(Res.string.settings_section_advanced, Icons.Rounded.Tune),
}
