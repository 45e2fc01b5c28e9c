/*
 * Holds displayable text as a string or plural resource reference, together with its format
 * arguments.
 */
package xyz.velmelix.memo.core.ui.text

import androidx.compose.runtime.Immutable
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringResource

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
