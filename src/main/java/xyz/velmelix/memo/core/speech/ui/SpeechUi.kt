/*
 * Bundles the voice settings for the free-text exercises and decides from them whether speech
 * buttons show: a non-null language tag turns voices on, and the hidden-mode set then filters by
 * training mode.
 */
package xyz.velmelix.memo.core.speech.ui

import xyz.velmelix.memo.training.learning.TrainingMode

/**
 * What the free-text exercises need to render in-line voices.
 *
 *  - [languageTag] is the voice language, or `null` when no voice is usable — which is
 *    exactly when the buttons must not appear at all.
 *  - [rate] is the speech rate handed to the voice.
 *  - [hiddenButtons] lists the modes in which the buttons stay hidden.
 */
data class SpeechUi(
  val languageTag: String? = null,
  val rate: Double = 1.0,
  val autoSpeak: Boolean = false,
  val hiddenButtons: Set<TrainingMode> = emptySet(),
) {
  /**
   * Computed on every read, so copying with a null tag turns off every button.
   */
  val enabled: Boolean
    get() = languageTag != null

  /** A button renders only when there is a voice and this mode does not hide it. */
  fun buttonsIn(mode: TrainingMode): Boolean = enabled && mode !in hiddenButtons
}
