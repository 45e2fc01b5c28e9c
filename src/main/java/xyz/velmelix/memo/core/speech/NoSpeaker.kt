/*
 * Provides a Speaker that reports every language unavailable and ignores speak and stop calls.
 */
package xyz.velmelix.memo.core.speech

/** A [Speaker] that doesn't speak — the null-object default. */
object NoSpeaker : Speaker {
    override fun isAvailable(languageTag: String): Boolean = false

    override fun speak(text: String, languageTag: String, rate: Double) {}

    override fun stop() {}
}
