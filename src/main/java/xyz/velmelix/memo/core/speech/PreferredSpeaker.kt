/*
 * Combines two Speakers so each call uses the preferred engine when it reports the language
 * available and the fallback otherwise, stopping the unused engine so they never talk at once.
 */
package xyz.velmelix.memo.core.speech

/**
 * A [Speaker] that prefers one engine and falls back to another when the preferred
 * engine can't speak the requested language.
 */
class PreferredSpeaker(
    private val preferred: Speaker,
    private val fallback: Speaker,
) : Speaker {
    override fun isAvailable(languageTag: String): Boolean =
        preferred.isAvailable(languageTag) || fallback.isAvailable(languageTag)

    /**
     * Suggests an install only when the preferred engine lacks the language, because otherwise the
     * fallback is never used.
     */
    override fun needsInstall(languageTag: String): Boolean =
        !preferred.isAvailable(languageTag) && fallback.needsInstall(languageTag)

    override val canInstallVoices: Boolean get() = fallback.canInstallVoices
    override fun installVoices() = fallback.installVoices()

    override fun speak(text: String, languageTag: String, rate: Double) {
        if (preferred.isAvailable(languageTag)) {
            // Stop only the other engine before the chosen one speaks.
            fallback.stop()
            preferred.speak(text, languageTag, rate)
        } else {
            preferred.stop()
            fallback.speak(text, languageTag, rate)
        }
    }

    // Only the preferred engine is asked to prefetch.
    override fun prefetch(texts: List<String>, languageTag: String, rate: Double) {
        if (preferred.isAvailable(languageTag)) preferred.prefetch(texts, languageTag, rate)
    }

    /**
     * Cuts speech on both engines because either may be speaking, for example the fallback after a
     * language the preferred engine lacks.
     */
    override fun stopSpeaking() {
        preferred.stopSpeaking()
        fallback.stopSpeaking()
    }

    override fun stop() {
        preferred.stop()
        fallback.stop()
    }
}
