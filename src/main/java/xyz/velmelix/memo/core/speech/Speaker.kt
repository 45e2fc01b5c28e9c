/*
 * Declares the speech contract shared by all engines; only isAvailable, speak and stop must be
 * implemented, while install, prefetch and stopSpeaking have no-op or delegating defaults that
 * wrappers such as PreferredSpeaker override to route calls between engines.
 */
package xyz.velmelix.memo.core.speech

import androidx.compose.runtime.Stable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Speaks arbitrary text aloud in a given BCP-47 language.
 *
 * The contract is fire-and-forget — speaking does not block the caller:
 * - [isAvailable] reports whether the current device can speak [languageTag].
 * - [speak] starts speaking and returns immediately.
 */
@Stable
interface Speaker {
    /**
     * Checked before speaking to choose an engine; a false result makes PreferredSpeaker send the
     * call to its fallback, and NoSpeaker returns false for every tag.
     */
    fun isAvailable(languageTag: String): Boolean

    /**
     * Whether [languageTag] needs a voice to be installed before it can be spoken.
     * Defaults to `false`.
     */
    fun needsInstall(languageTag: String): Boolean = false

    /** Whether an install action is worth offering on this platform. Defaults to `false`. */
    val canInstallVoices: Boolean get() = false

    /** Invokes the platform's voice install, if supported. No-op by default. */
    fun installVoices() {}

    /**
     * Speaks [text] in [languageTag] at [rate], where `1.0` is the normal speed.
     */
    fun speak(text: String, languageTag: String, rate: Double = 1.0)

    /**
     * Prepares [texts] in the background so a later [speak] of any of them can start
     * sooner. No-op by default.
     */
    fun prefetch(texts: List<String>, languageTag: String, rate: Double = 1.0) {}

    /** Cuts the current speech; defaults to [stop]. */
    fun stopSpeaking() = stop()

    /** Cuts the current speech. */
    fun stop()
}

/*
 * Exposes the current Speaker and speech rate to Compose, with NoSpeaker as the silent default.
 */
val LocalSpeaker = staticCompositionLocalOf<Speaker> { NoSpeaker }

/**
 * The user's speech rate, where `1.0` is the normal reading speed. Defaults to `1.0`.
 */
val LocalSpeechRate = compositionLocalOf { 1.0 }
