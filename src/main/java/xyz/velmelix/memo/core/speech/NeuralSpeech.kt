package xyz.velmelix.memo.core.speech

import androidx.compose.runtime.Stable
import xyz.velmelix.memo.training.learning.NeuralVoice
import androidx.compose.runtime.staticCompositionLocalOf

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

/** Approximate download size of the neural model, in megabytes. */
const val NEURAL_MODEL_SIZE_MB: Int = 280

/** Number of inference steps used by the neural model. */
const val NEURAL_INFERENCE_STEPS: Int = 5

/** Languages supported by the neural pronunciation engine. */
val NEURAL_LANGUAGES: Set<String> = setOf(
    "ar", "bg", "hr", "cs", "da", "nl", "en", "et", "fi", "fr", "de", "el", "hi", "hu", "id",
    "it", "ja", "ko", "lv", "lt", "pl", "pt", "ro", "ru", "sk", "sl", "es", "sv", "tr", "uk", "vi",
)

/**
 * App-wide neural-pronunciation service. `null` when no neural engine is available.
 */
val LocalNeuralSpeech = staticCompositionLocalOf<NeuralSpeech?> { null }
