/*
 * Marks mistyped letters in an answer field: wrong holds indices into the typed word with its
 * surrounding whitespace trimmed, and filter turns each index into a coloured underline on the raw
 * text.
 */
package xyz.velmelix.memo.feature.training

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration

/** Underlines the position of every typed character that is wrong, in the given colour. */
internal class WrongLettersTransformation(
    private val wrong: Set<Int>,
    private val color: Color,
) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        if (wrong.isEmpty()) return TransformedText(text, OffsetMapping.Identity)
        val raw = text.text
        // Leading whitespace shifts every index; for raw "  cat" the offset is 2, so index 1
        // underlines raw index 3, the "a".
        val offset = raw.length - raw.trimStart().length
        val typedLength = raw.trim().length
        val marked = buildAnnotatedString {
            append(raw)
            // Indices at or past the trimmed length are dropped; for "  cat" typedLength is 3, so index
            // 3 is never styled.
            wrong.filter { it < typedLength }.forEach { position ->
                addStyle(
                    SpanStyle(color = color, textDecoration = TextDecoration.Underline),
                    start = offset + position,
                    end = offset + position + 1,
                )
            }
        }
        // Only styles are added and the length is unchanged, so the identity offset mapping still
        // holds.
        return TransformedText(marked, OffsetMapping.Identity)
    }

    // Equality by content: same wrong positions and colour compare equal.
    override fun equals(other: Any?): Boolean =
        other is WrongLettersTransformation && other.wrong == wrong && other.color == color

    override fun hashCode(): Int = 31 * wrong.hashCode() + color.hashCode()
}
