/*
 * Prepares text for the speech model and packs the model's float output into a playable WAV file.
 * supertonicInputText trims the text, NFKD-normalizes it, ensures it ends in punctuation and wraps
 * it in language tags before tokenization. supertonicWav writes a 44-byte little-endian header,
 * then 16-bit mono samples at the fixed sample rate.
 */
package xyz.velmelix.memo.core.speech.supertonic

import java.text.Normalizer
import kotlin.math.roundToInt

internal const val SUPERTONIC_SAMPLE_RATE = 44_100

// Style tensor shapes
internal const val STYLE_TTL_TOKENS = 50
internal const val STYLE_TTL_DIM = 256
internal const val STYLE_DP_TOKENS = 8
internal const val STYLE_DP_DIM = 16

internal const val WAV_HEADER_BYTES = 44

private val ENDING_PUNCTUATION = setOf('.', '!', '?', ';', ':', ',', '\'', '"', ')', ']', '}', '…')

/**
 * Text prep run before tokenization: NFKD normalization, terminal punctuation, and
 * `<lang>...</lang>` wrapping.
 */
internal fun supertonicInputText(text: String, language: String): String {
    var t = Normalizer.normalize(text.trim(), Normalizer.Form.NFKD)
    // For example, "hi" with language "en" becomes "<en>hi.</en>", while empty text gets no
    // period.
    if (t.isNotEmpty() && t.last() !in ENDING_PUNCTUATION) t += "."
    return "<$language>$t</$language>"
}

/** PCM 16-bit mono as a WAV byte array. */
internal fun supertonicWav(samples: FloatArray): ByteArray {
    val dataSize = samples.size * 2
    val out = ByteArray(WAV_HEADER_BYTES + dataSize)
    fun ascii(offset: Int, value: String) = value.forEachIndexed { i, c -> out[offset + i] = c.code.toByte() }
    fun int32(offset: Int, value: Int) {
        for (i in 0 until 4) out[offset + i] = (value shr (8 * i)).toByte()
    }
    fun int16(offset: Int, value: Int) {
        for (i in 0 until 2) out[offset + i] = (value shr (8 * i)).toByte()
    }
    ascii(0, "RIFF")
    int32(4, out.size - 8)
    ascii(8, "WAVE")
    ascii(12, "fmt ")
    int32(16, 16)
    int16(20, 1)
    int16(22, 1)
    int32(24, SUPERTONIC_SAMPLE_RATE)
    // The byte rate is the sample rate times 2 bytes per mono 16-bit frame, so 88,200.
    int32(28, 2 * SUPERTONIC_SAMPLE_RATE)
    int16(32, 2)
    int16(34, 16)
    ascii(36, "data")
    int32(40, dataSize)
    var offset = WAV_HEADER_BYTES
    for (s in samples) {
        // Samples are clamped to [-1, 1] and scaled to ±32767, low byte first, so 0.5 gives
        // 16383.5, which rounds to 16384.
        val pcm = (s.coerceIn(-1f, 1f) * Short.MAX_VALUE).roundToInt()
        out[offset++] = pcm.toByte()
        out[offset++] = (pcm shr 8).toByte()
    }
    return out
}
