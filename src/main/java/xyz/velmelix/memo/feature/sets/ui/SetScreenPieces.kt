/*
 * Holds the reusable Compose content for a set screen: button labels, icons, texts and two button
 * wrappers that callers plug into slots of Material 3 components. Each lambda lives in an object
 * property, so it is created once and the same instance is passed to every caller on every
 * recomposition. Label lambdas run in RowScope so they can fill a Button's content row.
 * openMenuButton and extendedAddFab take the click callback as a parameter and combine it with
 * lambdas stored here. Icons placed beside a text pass a null contentDescription, while icons
 * shown alone name themselves through a string resource.
 */
package xyz.velmelix.memo.feature.sets.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.IosShare
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Style
import androidx.compose.material.icons.rounded.Translate
import androidx.compose.material.icons.rounded.UploadFile
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.action_add
import xyz.velmelix.memo.resources.action_add_from_file
import xyz.velmelix.memo.resources.action_add_one
import xyz.velmelix.memo.resources.action_export_menu
import xyz.velmelix.memo.resources.action_flashcards
import xyz.velmelix.memo.resources.action_rename
import xyz.velmelix.memo.resources.action_train
import xyz.velmelix.memo.resources.ai_title
import xyz.velmelix.memo.resources.cd_back
import xyz.velmelix.memo.resources.cd_close
import xyz.velmelix.memo.resources.cd_edit
import xyz.velmelix.memo.resources.cd_more
import xyz.velmelix.memo.resources.paste_title
import xyz.velmelix.memo.resources.set_menu_language

/**
 * Every member is a stored lambda rather than a function, so callers pass the lambda itself as a
 * slot argument instead of wrapping it in a new one.
 */
internal object SetScreenPieces {
    /**
     * Draws icon, spacer and text in that order, with sizes from ButtonDefaults.IconSize and
     * IconSpacing. The icon has no description because the Text already announces the action.
     */
    internal val flashcardsButtonLabel: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Rounded.Style,
            contentDescription = null,
            modifier = Modifier.size(ButtonDefaults.IconSize),
        )
        Spacer(Modifier.width(ButtonDefaults.IconSpacing))
        Text(stringResource(Res.string.action_flashcards))
    }
    /**
     * Uses the same icon, spacer and text layout as flashcardsButtonLabel, with the play icon and
     * the train text.
     */
    internal val trainButtonLabel: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Rounded.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(ButtonDefaults.IconSize),
        )
        Spacer(Modifier.width(ButtonDefaults.IconSpacing))
        Text(stringResource(Res.string.action_train))
    }
    /**
     * Same layout with the add icon. openMenuButton uses this as its content, so changing it
     * changes that button too.
     */
    internal val addButtonLabel: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Rounded.Add,
            contentDescription = null,
            modifier = Modifier.size(ButtonDefaults.IconSize),
        )
        Spacer(Modifier.width(ButtonDefaults.IconSpacing))
        Text(stringResource(Res.string.action_add))
    }
    /**
     * Wires the caller's callback straight to onClick. ButtonWithIconContentPadding suits the
     * icon-plus-text row of addButtonLabel.
     */
    internal val openMenuButton: @Composable ((() -> Unit)) -> Unit = { openMenu: () -> Unit ->
        Button(
            onClick = openMenu,
            contentPadding = ButtonDefaults.ButtonWithIconContentPadding,
            content = addButtonLabel,
        )
    }
    /**
     * Shown without a text label, so it carries a description. The AutoMirrored arrow flips in
     * right-to-left layouts.
     */
    internal val backIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = stringResource(Res.string.cd_back))
    }
    internal val renameIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Rounded.Edit, contentDescription = stringResource(Res.string.action_rename))
    }
    /**
     * This text and the lines that follow come in text and icon pairs for menu rows. Each icon has
     * a null description because its row's text names the action.
     */
    internal val addOneText: @Composable () -> Unit = @Composable { Text(stringResource(Res.string.action_add_one)) }
    internal val addIcon: @Composable () -> Unit = @Composable { Icon(Icons.Rounded.Add, contentDescription = null) }
    internal val pasteTitleText: @Composable () -> Unit = @Composable { Text(stringResource(Res.string.paste_title)) }
    internal val contentPasteIcon: @Composable () -> Unit = @Composable { Icon(Icons.Rounded.ContentPaste, contentDescription = null) }
    internal val addFromFileText: @Composable () -> Unit = @Composable { Text(stringResource(Res.string.action_add_from_file)) }
    internal val uploadFileIcon: @Composable () -> Unit = @Composable { Icon(Icons.Rounded.UploadFile, contentDescription = null) }
    internal val aiTitleText: @Composable () -> Unit = @Composable { Text(stringResource(Res.string.ai_title)) }
    internal val autoAwesomeIcon: @Composable () -> Unit = @Composable { Icon(Icons.Rounded.AutoAwesome, contentDescription = null) }
    /**
     * The overflow icon stands alone, so it reads its description from cd_more.
     */
    internal val moreVertIcon: @Composable () -> Unit = @Composable { Icon(Icons.Rounded.MoreVert, contentDescription = stringResource(Res.string.cd_more)) }
    internal val renameText: @Composable () -> Unit = @Composable { Text(stringResource(Res.string.action_rename)) }
    internal val editIcon: @Composable () -> Unit = @Composable { Icon(Icons.Rounded.Edit, contentDescription = null) }
    internal val setMenuLanguageText: @Composable () -> Unit = @Composable { Text(stringResource(Res.string.set_menu_language)) }
    internal val translateIcon: @Composable () -> Unit = @Composable { Icon(Icons.Rounded.Translate, contentDescription = null) }
    /**
     * Reads the same resource as addFromFileText but is a separate lambda instance.
     */
    internal val addFromFileItemText: @Composable () -> Unit = @Composable { Text(stringResource(Res.string.action_add_from_file)) }
    internal val uploadFileMenuIcon: @Composable () -> Unit = @Composable { Icon(Icons.Rounded.UploadFile, contentDescription = null) }
    internal val exportMenuText: @Composable () -> Unit = @Composable { Text(stringResource(Res.string.action_export_menu)) }
    internal val iosShareIcon: @Composable () -> Unit = @Composable { Icon(Icons.Rounded.IosShare, contentDescription = null) }
    /**
     * Fixed at 18.dp, unlike the other icons here, which keep the Icon default size.
     */
    internal val closeIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Rounded.Close,
            contentDescription = stringResource(Res.string.cd_close),
            modifier = Modifier.size(18.dp)
        )
    }
    /**
     * This icon and the next few are for icon-only buttons, so each one carries a description from
     * a string resource.
     */
    internal val editButtonIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Rounded.Edit, contentDescription = stringResource(Res.string.cd_edit))
    }
    internal val closeButtonIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Rounded.Close, contentDescription = stringResource(Res.string.cd_close))
    }
    internal val backButtonIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = stringResource(Res.string.cd_back))
    }
    /**
     * Uses the action text as its description because no Text sits beside it, unlike in
     * flashcardsButtonLabel.
     */
    internal val flashcardsIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Rounded.Style, contentDescription = stringResource(Res.string.action_flashcards))
    }
    internal val trainIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Rounded.PlayArrow, contentDescription = stringResource(Res.string.action_train))
    }
    /**
     * addText and fabAddIcon fill the text and icon slots of extendedAddFab.
     */
    internal val addText: @Composable () -> Unit = @Composable { Text(stringResource(Res.string.action_add)) }
    internal val fabAddIcon: @Composable () -> Unit = @Composable { Icon(Icons.Rounded.Add, contentDescription = null) }
    /**
     * The container and content colors are read from MaterialTheme each time this composes, so the
     * button follows the current theme. The caller's callback becomes onClick.
     */
    internal val extendedAddFab: @Composable ((() -> Unit)) -> Unit = { openMenu ->
        ExtendedFloatingActionButton(
            text = addText,
            icon = fabAddIcon,
            containerColor = MaterialTheme.colorScheme.primaryContainer,
            contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
            onClick = openMenu
        )
    }
    /**
     * Draws the same as backIcon and backButtonIcon, but as its own lambda for the top bar.
     */
    internal val backIconTopBar: @Composable () -> Unit = @Composable {
        Icon(
            Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = stringResource(Res.string.cd_back)
        )
    }
    /**
     * Draws the same as editButtonIcon, but as its own lambda for the top bar.
     */
    internal val editIconTopBar: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Rounded.Edit,
            contentDescription = stringResource(Res.string.cd_edit)
        )
    }
}
