/*
 * Holds displayable text as a string or plural resource reference, together with its format
 * arguments; uiText builds one and resolve turns it into the text of the current language.
 */
package xyz.velmelix.memo.core.ui.text

import androidx.compose.runtime.Immutable
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getPluralString
import org.jetbrains.compose.resources.getString

@Immutable
sealed interface UiText {

    data class Res(
        val resource: StringResource,
        val args: List<Any> = emptyList(),
    ) : UiText

    /**
     * Unless args are given, the quantity is also the only format argument: quantity 3 gives args
     * [3].
     */
    data class Plural(
        val resource: PluralStringResource,
        val quantity: Int,
        val args: List<Any> = listOf(quantity),
    ) : UiText
}

/** A string resource with its format arguments, to be resolved later (for example in a snackbar). */
fun uiText(resource: StringResource, vararg args: Any): UiText = UiText.Res(resource, args.toList())

/** The text in the current app language, with its arguments filled in. */
suspend fun UiText.resolve(): String = when (this) {
    is UiText.Res -> getString(resource, *args.toTypedArray())
    is UiText.Plural -> getPluralString(resource, quantity, *args.toTypedArray())
}
