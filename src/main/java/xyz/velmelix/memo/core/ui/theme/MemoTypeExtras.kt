/*
 * Holds six extra text styles read through MemoTheme.typeExtras; @Immutable lets Compose skip
 * recomposition when an equal instance is supplied.
 */
package xyz.velmelix.memo.core.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.text.TextStyle

@Immutable
data class MemoTypeExtras(
    val logo: TextStyle,
    val cardTitle: TextStyle,
    val cardTitleSmall: TextStyle,
    val labelProminent: TextStyle,
    val gameWord: TextStyle,
    val gamePrompt: TextStyle,
)
