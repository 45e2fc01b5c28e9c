/*
 * Turns text into WAV audio by chaining four ONNX sessions: the duration predictor sets the clip
 * length, and the text encoder produces embeddings. The vector estimator then refines Gaussian
 * noise over `steps` passes, and the vocoder turns the final latent into samples that
 * supertonicWav packs into bytes. The sessions and tokenizer load on the first generate and are
 * reused by later calls until close. A volatile flag, checked between model runs, lets another
 * thread abandon a run, which then returns null.
 */
package xyz.velmelix.memo.core.speech.supertonic

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.io.File
import java.nio.FloatBuffer
import java.nio.LongBuffer
import java.util.Random
import kotlin.math.ceil

/**
 * Latent tensors have shape [1, LATENT_CHANNELS, latentLen], so the flat latent array holds
 * LATENT_CHANNELS * latentLen floats.
 */
private const val LATENT_CHANNELS = 144
/**
 * Audio samples per latent frame at 44100 Hz; a 2 s duration gives 88200 / 3072 = 28.7, rounded up
 * to 29 frames.
 */
private const val CHUNK_SIZE = 3072

/**
 * Supertonic pipeline on ONNX Runtime.
 *
 * The four ONNX models and the tokenizer's unicode indexer live in [modelDir]. Flow matching draws its
 * initial noise from [Random].
 */
internal class SupertonicInference(private val modelDir: File) : AutoCloseable {

    private val env: OrtEnvironment by lazy { OrtEnvironment.getEnvironment() }
    /**
     * Null until the first load and again after close, so a generate after close reloads every
     * session.
     */
    private var models: Models? = null
    /**
     * Volatile so a cancel from another thread is seen by the running generate loop.
     */
    @Volatile private var cancelled = false

    /**
     * Synchronized with close, so concurrent first calls build the sessions only once.
     */
    @Synchronized
    private fun loaded(): Models {
        var m = models
        if (m == null) {
            m = Models(
                durationPredictor = loadSession("duration_predictor.onnx"),
                textEncoder = loadSession("text_encoder.onnx"),
                vectorEstimator = loadSession("vector_estimator.onnx"),
                vocoder = loadSession("vocoder.onnx"),
                tokenizer = SupertonicTokenizer.parse(File(modelDir, "unicode_indexer.json").readText()),
            )
            models = m
        }
        return m
    }

    /**
     * Synthesise one chunk. Returns null when the text yields no tokens or the run was cancelled.
     */
    @Synchronized
    fun generate(text: String, language: String, style: SupertonicVoiceStyle, speed: Float, steps: Int): ByteArray? {
        // Resetting here means a cancel issued before this call has no effect on it.
        cancelled = false
        val m = loaded()
        val ids = m.tokenizer.tokenize(supertonicInputText(text, language))
        if (ids.isEmpty()) return null

        // Inputs and run results are collected here and closed in reverse order in the finally
        // block, whether the method returns audio, returns null or throws.
        val owned = mutableListOf<AutoCloseable>()
        fun <T : AutoCloseable> trackOwned(t: T): T {
            owned += t
            return t
        }
        try {
            val textIds = trackOwned(tensor(LongArray(ids.size) { ids[it].toLong() }, 1L, ids.size.toLong()))
            val styleTtl = trackOwned(tensor(style.ttl, 1L, STYLE_TTL_TOKENS.toLong(), STYLE_TTL_DIM.toLong()))
            val styleDp = trackOwned(tensor(style.dp, 1L, STYLE_DP_TOKENS.toLong(), STYLE_DP_DIM.toLong()))
            val textMask = trackOwned(tensor(FloatArray(ids.size) { 1f }, 1L, 1L, ids.size.toLong()))

            // The predictor's first float is divided by speed, so speed 2 halves the clip length
            // and speed 0.5 doubles it.
            val duration = output(trackOwned(m.durationPredictor.run(
                mapOf("text_ids" to textIds, "style_dp" to styleDp, "text_mask" to textMask),
            )), "duration").floatBuffer.get() / speed

            // With duration 1.5, 66150 / 3072 = 21.5 rounds up to 22 frames; a zero or tiny
            // duration still yields one frame.
            val latentLen = ceil(duration * SUPERTONIC_SAMPLE_RATE / CHUNK_SIZE).toInt().coerceAtLeast(1)
            if (cancelled) return null

            val textEmb = output(trackOwned(m.textEncoder.run(
                mapOf("text_ids" to textIds, "style_ttl" to styleTtl, "text_mask" to textMask),
            )), "text_emb")

            val latentMask = trackOwned(tensor(FloatArray(latentLen) { 1f }, 1L, 1L, latentLen.toLong()))
            val totalStep = trackOwned(tensor(floatArrayOf(steps.toFloat()), 1L))

            val latentShape = longArrayOf(1L, LATENT_CHANNELS.toLong(), latentLen.toLong())
            val rng = Random()
            // Initial noise that each step overwrites in place; with steps 0 the vocoder decodes
            // this noise directly.
            val latent = FloatArray(LATENT_CHANNELS * latentLen) { rng.nextGaussian().toFloat() }
            for (step in 0 until steps) {
                if (cancelled) return null
                // Per-step tensors are closed right after use, and get(latent) copies the denoised
                // output back into the array for the next step.
                tensor(latent, *latentShape).use { noisy ->
                    tensor(floatArrayOf(step.toFloat()), 1L).use { current ->
                        m.vectorEstimator.run(mapOf(
                            "noisy_latent" to noisy,
                            "text_emb" to textEmb,
                            "style_ttl" to styleTtl,
                            "latent_mask" to latentMask,
                            "text_mask" to textMask,
                            "current_step" to current,
                            "total_step" to totalStep,
                        )).use { out -> output(out, "denoised_latent").floatBuffer.get(latent) }
                    }
                }
            }

            if (cancelled) return null
            val samples = tensor(latent, *latentShape).use { lat ->
                m.vocoder.run(mapOf("latent" to lat)).use { out ->
                    val wav = output(out, "wav_tts")
                    // shape[1] is read as the sample count, so the vocoder output is taken to have
                    // shape [1, n].
                    FloatArray(wav.info.shape[1].toInt()).also { wav.floatBuffer.get(it) }
                }
            }
            if (cancelled) return null
            return supertonicWav(samples)
        } finally {
            // Close failures are swallowed so every remaining resource still gets closed.
            for (t in owned.asReversed()) runCatching { t.close() }
        }
    }

    /**
     * Only sets the flag, so a session run already in progress finishes before generate notices.
     */
    fun cancel() { cancelled = true }

    override fun close() {
        cancel()
        synchronized(this) {
            models?.close()
            models = null
        }
    }

    private fun tensor(data: FloatArray, vararg shape: Long): OnnxTensor =
        OnnxTensor.createTensor(env, FloatBuffer.wrap(data), shape)

    private fun tensor(data: LongArray, vararg shape: Long): OnnxTensor =
        OnnxTensor.createTensor(env, LongBuffer.wrap(data), shape)

    /**
     * Missing outputs fail loudly instead of yielding a null tensor.
     */
    private fun output(result: OrtSession.Result, name: String): OnnxTensor =
        result[name].orElseThrow { IllegalStateException("Supertonic: no output '$name'") } as OnnxTensor

    private fun loadSession(name: String): OrtSession = env.createSession(File(modelDir, name).path)

    private class Models(
        val durationPredictor: OrtSession,
        val textEncoder: OrtSession,
        val vectorEstimator: OrtSession,
        val vocoder: OrtSession,
        val tokenizer: SupertonicTokenizer,
    ) : AutoCloseable {
        // Each session is closed in its own runCatching, so one failure does not leave the rest
        // open.
        override fun close() {
            listOf(durationPredictor, textEncoder, vectorEstimator, vocoder)
                .forEach { runCatching { it.close() } }
        }
    }
}
