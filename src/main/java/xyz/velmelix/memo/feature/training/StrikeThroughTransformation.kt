/*
 * Draws the whole field value struck through, while the stored text and cursor positions stay as
 * typed.
 */
package xyz.velmelix.memo.feature.training

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle

/** Renders the text with a line through every character. */
internal object StrikeThroughTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val striked = buildAnnotatedString {
            // Only the plain characters are copied, so any spans already on the input are replaced
            // by this single style.
            withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) { append(text.text) }
        }
        return TransformedText(striked, OffsetMapping.Identity)
    }
}
