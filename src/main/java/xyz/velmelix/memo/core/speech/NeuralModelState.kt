/*
 * Describes the lifecycle of the neural voice model on this device, as one of four states.
 */
package xyz.velmelix.memo.core.speech

/**
 * Where the neural voice model stands on *this device* right now.
 */
sealed interface NeuralModelState {
    /** Nothing on disk; [NeuralSpeech.download] fetches it. */
    data object NotDownloaded : NeuralModelState

    /** Downloading right now; [NeuralSpeech.cancelDownload] stops it. [fraction] is 0 while [totalBytes] is not positive. */
    data class Downloading(val downloadedBytes: Long, val totalBytes: Long) : NeuralModelState {
        /**
         * For example, 50 of 200 bytes gives 0.25, and any overshoot past totalBytes is clamped to
         * 1.
         */
        val fraction: Float
            get() = if (totalBytes <= 0) 0f else (downloadedBytes.toFloat() / totalBytes).coerceIn(0f, 1f)
    }

    /** Present on disk. */
    data object Ready : NeuralModelState

    /**
     * The last download did not complete; [message] says why, if known.
     */
    data class Failed(val message: String?) : NeuralModelState
}
