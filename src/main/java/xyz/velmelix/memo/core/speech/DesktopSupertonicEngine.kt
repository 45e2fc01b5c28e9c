/*
 * Bridges NeuralTtsEngine to the Supertonic pieces. Readiness, download and deletion go through
 * the model files, while generation, cancel and close go to the inference object. Voices are
 * turned into styles by SupertonicVoiceStyles before each generation.
 */
package xyz.velmelix.memo.core.speech

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

import xyz.velmelix.memo.core.speech.supertonic.SupertonicInference
import xyz.velmelix.memo.core.speech.supertonic.SupertonicModelFiles
import xyz.velmelix.memo.core.speech.supertonic.SupertonicVoiceStyles
import xyz.velmelix.memo.training.learning.NeuralVoice

/**
 * Adapts [SupertonicInference] to [NeuralTtsEngine]'s shape. Generation runs on
 * [Dispatchers.Default] and yields null until the model files are complete.
 */
internal class DesktopSupertonicEngine(
    private val files: SupertonicModelFiles
) : NeuralTtsEngine {
    private val inference = SupertonicInference(files.dir)
    private val styles = SupertonicVoiceStyles()

    override val languages = NEURAL_LANGUAGES

    override fun isModelReady(): Boolean = files.isComplete()

    override fun download(): Flow<NeuralModelState> = files.download()

    override fun deleteModel() {
        // Inference is closed before the files under its directory are deleted.
        inference.close()
        files.delete()
    }

    override suspend fun generate(
        text: String,
        language: String,
        speed: Float,
        voice: NeuralVoice
    ): ByteArray? =
        withContext(Dispatchers.Default) {
            // Checked on every call, so a model deleted after construction, or not yet fully
            // downloaded, yields null.
            if (!files.isComplete()) return@withContext null
            inference.generate(text, language, styles.of(voice), speed, NEURAL_INFERENCE_STEPS)
        }

    override fun cancel() {
        inference.cancel()
    }

    override fun close() {
        inference.close()
    }
}
