/*
 * Defines the contract for a platform neural engine: collect download() to install the model, then
 * call generate for the listed languages, using cancel and close to interrupt and tear down.
 */
package xyz.velmelix.memo.core.speech

import kotlinx.coroutines.flow.Flow
import xyz.velmelix.memo.training.learning.NeuralVoice

/**
 * Neural TTS engine installed on a platform: downloads its model, then synthesizes
 * speech for the supported languages.
 */
interface NeuralTtsEngine {
    /** Languages this engine can generate. */
    val languages: Set<String>

    /**
     * Reports whether the model is installed; generate is documented to return null while it is
     * not.
     */
    fun isModelReady(): Boolean

    /** Cold flow: fetches and installs the model; collect to drive the state machine. */
    fun download(): Flow<NeuralModelState>

    fun deleteModel()

    /**
     * Synthesizes [text] as audio bytes, or null on failure / model not ready.
     */
    suspend fun generate(text: String, language: String, speed: Float, voice: NeuralVoice): ByteArray?

    /** Best-effort interrupt of an in-flight [generate]. */
    fun cancel()

    /** Frees the native engine instance. */
    fun close()
}
