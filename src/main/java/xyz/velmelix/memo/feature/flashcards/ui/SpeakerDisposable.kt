/*
 * Stops the Speaker when the DisposableEffect that returns this leaves composition or restarts.
 */
package xyz.velmelix.memo.feature.flashcards.ui

import androidx.compose.runtime.DisposableEffectResult

import xyz.velmelix.memo.core.speech.Speaker

internal class SpeakerDisposable(private val speaker: Speaker) : DisposableEffectResult {
    override fun dispose() = speaker.stop()
}
