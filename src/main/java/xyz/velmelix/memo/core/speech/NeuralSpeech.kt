package xyz.velmelix.memo.core.speech

import androidx.compose.runtime.Stable
import xyz.velmelix.memo.training.learning.NeuralVoice

/**
 * A [Speaker] backed by a downloadable neural voice model.
 */
@Stable
interface NeuralSpeech : Speaker {
    /** Where the model stands on this device. */
    val model: NeuralModelState

    /**
     * The voice the device speaks with.
     */
    var voice: NeuralVoice

    /**
     * Fetches the model.
     */
    fun download()

    /** Cancels the download in progress. */
    fun cancelDownload()

    /**
     * Removes the model from this device.
     */
    fun deleteModel()

    /**
     * Loads the model ahead of its first use.
     */
    fun prepare()
}
