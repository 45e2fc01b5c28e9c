/*
 * Lazily builds a single NeuralSpeaker that joins a Supertonic engine to a Clip-based player. The
 * engine's model files live in the supertonic folder under the desktop data directory.
 */
package xyz.velmelix.memo.core.speech

import ai.onnxruntime.OrtEnvironment

import xyz.velmelix.memo.core.speech.supertonic.SupertonicModelFiles
import xyz.velmelix.memo.training.defaultDesktopDataDir

/**
 * App-wide, lazily-created [NeuralSpeaker] for desktop, shared by every caller.
 *
 * Returns null if the ONNX Runtime native library cannot load on this platform. The
 * first [get] call creates the engine but does not download the model.
 */
internal object DesktopNeuralSpeech {
    /**
     * Set on the first get, so the ONNX probe and the construction happen at most once; later
     * calls return loaded, which stays null if the probe failed.
     */
    private var checked = false

    /**
     * Volatile so that readers outside the lock see the speaker once it is published.
     */
    @Volatile
    var loaded: NeuralSpeaker? = null
        private set

    /** The shared neural speaker, or null when ONNX Runtime's native library is not
     * available on this platform. */
    @Synchronized
    fun get(): NeuralSpeaker? {
        if (checked) return loaded
        checked = true
        // A native library that cannot load shows up here as a failure, and the result is null.
        if (runCatching { OrtEnvironment.getEnvironment() }.isFailure) return null
        // -Daprenzo.supertonic.url points the model download at another host (a stand-in one).
        val files = SupertonicModelFiles(
            defaultDesktopDataDir().resolve("supertonic").toFile(),
            System.getProperty("aprenzo.supertonic.url") ?: SupertonicModelFiles.BASE_URL,
        )
        val speaker =
            NeuralSpeaker(
                engine = DesktopSupertonicEngine(files),
                player = ClipWavPlayer()
            )
        loaded = speaker
        return speaker
    }
}
