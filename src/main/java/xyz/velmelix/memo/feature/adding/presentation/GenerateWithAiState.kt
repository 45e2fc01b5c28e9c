/*
 * Holds the AI set-generation form as an immutable value that the screen replaces with copies. The
 * prompt and the paste destination are computed from whatever it holds at that moment. prompt()
 * builds text only when canCopy passes. pasteTarget() prefers the opened set over creating a new
 * named one.
 */
package xyz.velmelix.memo.feature.adding.presentation

import androidx.compose.runtime.Immutable

import xyz.velmelix.memo.feature.adding.domain.CefrLevel
import xyz.velmelix.memo.feature.adding.domain.SetGeneratorParams
import xyz.velmelix.memo.feature.adding.domain.setGeneratorPrompt

/** UI state for the generate-a-set-with-AI form. */
@Immutable
data class GenerateWithAiState(
    val studiedTag: String?,
    /** The language tag the generated items are translated into. */
    val translationTag: String,
    val topic: String = "",
    val level: CefrLevel = CefrLevel.A1,
    val count: Int = SetGeneratorParams.DEFAULT_COUNT,
    /** When set, the paste goes to this set, not a new one. */
    val targetSetId: String? = null,
    /** The copy button's "copied" label. */
    val copied: Boolean = false,
) {
    /** Copy stays disabled without a studied language or when it equals the translation one. */
    val canCopy: Boolean get() = studiedTag != null && studiedTag != translationTag
    /**
     * Returns null when canCopy fails, e.g. studiedTag "en-US" with translationTag "en-US".
     * Otherwise the fields pass unchanged into SetGeneratorParams, so topic is sent untrimmed,
     * unlike in pasteTarget.
     */
    fun prompt(): String? = studiedTag?.takeIf { canCopy }?.let {
        setGeneratorPrompt(SetGeneratorParams(it, translationTag, topic, level, count))
    }

    /** Where the paste lands: the opened set, or a set named after the topic (the
     * default name when the topic is blank). */
    fun pasteTarget(defaultName: String): PasteTarget = targetSetId?.let(PasteTarget::Existing)
        ?: PasteTarget.NewSet(topic.trim().ifEmpty { defaultName })
}
