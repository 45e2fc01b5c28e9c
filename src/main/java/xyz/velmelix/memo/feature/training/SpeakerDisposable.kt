/*
 * Stops the wrapped speaker when Compose disposes the effect that returned this result.
 */
package xyz.velmelix.memo.feature.training

import androidx.compose.runtime.DisposableEffectResult
import xyz.velmelix.memo.core.speech.Speaker

/** A [DisposableEffectResult] that stops the speaker. */
internal class SpeakerDisposable(private val speaker: Speaker) : DisposableEffectResult {
    override fun dispose() {
        speaker.stop()
    }
}
