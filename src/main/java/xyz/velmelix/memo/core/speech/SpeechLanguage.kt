package xyz.velmelix.memo.core.speech

import org.jetbrains.compose.resources.StringResource

/**
 * A BCP-47 language tag plus a localized display label.
 */
data class SpeechLanguage(
    /** BCP-47 tag, e.g. "sk-SK", "en-US". */
    val tag: String,
    val label: StringResource,
)
