/*
 * Holds one set-generation request, with the count bounds and topic length cap that
 * setGeneratorPrompt applies, plus a default count.
 */
package xyz.velmelix.memo.feature.adding.domain

/** The parameters substituted into the generation prompt. */
data class SetGeneratorParams(
    val studiedTag: String,
    val translationTag: String,
    val topic: String,
    val level: CefrLevel,
    val count: Int,
) {
    companion object {
        const val MIN_COUNT = 20
        const val MAX_COUNT = 150
        const val DEFAULT_COUNT = 60
        const val MAX_TOPIC_LENGTH = 100
    }
}
