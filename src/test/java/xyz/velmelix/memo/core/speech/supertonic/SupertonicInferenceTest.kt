/*
 * Runs SupertonicInference on the ONNX graphs under stubs/supertonic/onnx and checks the WAV it
 * returns: the header fields, a data size matching the predicted duration, non-silent samples, and
 * half the length at double speed.
 */
package xyz.velmelix.memo.core.speech.supertonic

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import xyz.velmelix.memo.training.learning.NeuralVoice

class SupertonicInferenceTest {
  @Test
  fun standInGraphsYieldAWavAsLongAsThePredictedDuration() {
    SupertonicInference(File("stubs/supertonic/onnx")).use { inference ->
      val style = SupertonicVoiceStyles().of(NeuralVoice.F3)
      // "<en>Hi.</en>" is 12 tokens; the stand-in predicts 0.08 s each: 0.96 s, 14 frames of 3072.
      val wav = ByteBuffer.wrap(inference.generate("Hi", "en", style, 1f, 5)!!).order(ByteOrder.LITTLE_ENDIAN)
      assertEquals("RIFF", String(wav.array(), 0, 4))
      // In the 44-byte WAV header, offset 24 holds the sample rate and offset 40 the data size in
      // bytes: 14 frames × 3072 samples × 2 bytes per 16-bit sample.
      assertEquals(SUPERTONIC_SAMPLE_RATE, wav.getInt(24))
      assertEquals(14 * 3072 * 2, wav.getInt(40))
      assertTrue((44 until wav.limit() step 2).any { wav.getShort(it).toInt() != 0 })
      // Speed 2 halves the duration: 0.48 s, 7 frames.
      val fast = ByteBuffer.wrap(inference.generate("Hi", "en", style, 2f, 5)!!).order(ByteOrder.LITTLE_ENDIAN)
      assertEquals(7 * 3072 * 2, fast.getInt(40))
    }
  }
}
