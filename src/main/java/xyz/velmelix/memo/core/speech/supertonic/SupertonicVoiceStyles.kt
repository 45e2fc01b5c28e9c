/*
 * Loads each voice's style from a classpath JSON file named by voice.name and caches it in a map.
 */
package xyz.velmelix.memo.core.speech.supertonic

import xyz.velmelix.memo.training.learning.NeuralVoice

/**
 * Parses each bundled voice style once and caches it; later lookups for the same voice are a
 * map lookup, not a re-parse.
 */
internal class SupertonicVoiceStyles {
    private val parsed = HashMap<NeuralVoice, SupertonicVoiceStyle>()

    /**
     * The lock keeps concurrent callers from corrupting the HashMap or parsing one voice twice.
     */
    @Synchronized
    fun of(voice: NeuralVoice): SupertonicVoiceStyle = parsed.getOrPut(voice) {
        val path = "/supertonic/voice_styles/${voice.name}.json"
        val json = SupertonicVoiceStyles::class.java.getResourceAsStream(path)
            ?.use { it.readBytes().decodeToString() }
            ?: error("Supertonic: missing voice style $path")
        SupertonicVoiceStyle.parse(json)
    }
}
