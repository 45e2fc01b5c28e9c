/*
 * Runs NeuralSpeaker end to end against a local model server. It downloads the model files,
 * synthesizes speech with two voices, deletes the model, and then sees PreferredSpeaker fall back
 * to the system speaker. A recording WavPlayer queues each produced WAV, and a recording Speaker
 * lists what the system voice said. Downloads, playback and deletion finish asynchronously, so the
 * test waits with timeouts.
 */
package xyz.velmelix.memo.core.speech

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.test.fail
import org.junit.jupiter.api.io.TempDir
import xyz.velmelix.memo.core.speech.supertonic.SupertonicModelFiles
import xyz.velmelix.memo.stubs.StandInServer
import xyz.velmelix.memo.training.learning.NeuralVoice

class NeuralSpeechTest {
  /**
   * JUnit gives each test a fresh temporary folder for the model files.
   */
  @TempDir lateinit var home: File

  /** The stand-in model host, serving stubs/supertonic under /models/. */
  private val host = StandInServer(File("stubs/config.json"), modelsDir = File("stubs/supertonic"), log = {}).start()

  @AfterTest
  fun stopHost() = host.stop()

  /**
   * A blocking queue lets the test wait with poll for the next WAV, whichever thread plays it.
   */
  private val played = LinkedBlockingQueue<ByteArray>()
  private val player = object : WavPlayer {
    override fun play(wav: ByteArray) { played += wav }
    override fun stop() {}
    override fun release() {}
  }
  /**
   * Always claims to be available and only records the text, so any fallback shows up in spoken.
   */
  private val system = object : Speaker {
    val spoken = mutableListOf<String>()
    override fun isAvailable(languageTag: String) = true
    override fun speak(text: String, languageTag: String, rate: Double) { spoken += text }
    override fun stop() {}
  }

  /**
   * Re-checks every 20 ms and fails the test after 20 seconds.
   */
  private fun waitFor(what: String, check: () -> Boolean) {
    val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
    while (!check()) if (System.nanoTime() > end) fail("timed out waiting for $what") else Thread.sleep(20)
  }

  /** The loudest sample of a 16-bit WAV. */
  private fun peak(wav: ByteArray): Int {
    // Skips the 44-byte WAV header and reads the rest as little-endian 16-bit samples.
    val samples = ByteBuffer.wrap(wav, 44, wav.size - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    return (0 until samples.limit()).maxOf { kotlin.math.abs(samples[it].toInt()) }
  }

  @Test
  fun downloadSpeakChangeVoiceDeleteThenTheSystemVoiceSpeaks() {
    val dir = File(home, "supertonic")
    val base = "${host.url}/models"
    val neural = NeuralSpeaker(DesktopSupertonicEngine(SupertonicModelFiles(dir, base)), player)
    val speaker = PreferredSpeaker(neural, system)
    assertEquals(NeuralModelState.NotDownloaded, neural.model)

    neural.download()
    waitFor("the model") { neural.model == NeuralModelState.Ready }
    // Every file listed in SupertonicModelFiles.FILES is on disk. Names starting with a dot are
    // left out of the count.
    assertEquals(SupertonicModelFiles.FILES.size, dir.listFiles { f -> !f.name.startsWith(".") }!!.size)

    speaker.speak("Hello", "en-US", 1.0)
    val f1 = assertNotNull(played.poll(20, TimeUnit.SECONDS))
    assertEquals("RIFF", String(f1, 0, 4))
    // The voice change takes effect on the next speak, with no new download.
    neural.voice = NeuralVoice.M5
    speaker.speak("Hello", "en-US", 1.0)
    val m5 = assertNotNull(played.poll(20, TimeUnit.SECONDS))
    // The stand-in voices differ in loudness: M5's style pulls the latent ten times as far as F1's.
    assertTrue(peak(m5) > 3 * peak(f1))
    // While the model is ready, PreferredSpeaker never passes the text to the system speaker.
    assertTrue(system.spoken.isEmpty())

    neural.deleteModel()
    assertEquals(NeuralModelState.NotDownloaded, neural.model)
    // The model state is NotDownloaded right after deleteModel, but the folder disappears later,
    // hence the wait.
    waitFor("the files to go") { !dir.exists() }
    assertFalse(neural.isAvailable("en-US"))
    speaker.speak("Hello", "en-US", 1.0)
    assertEquals(listOf("Hello"), system.spoken)
    neural.close()
  }

  @Test
  fun aFailedDownloadSaysWhyAndLeavesTheSystemVoice() {
    // Under /models/missing the server answers 404, so the download fails with that status in its
    // message.
    val files = SupertonicModelFiles(File(home, "supertonic"), "${host.url}/models/missing")
    val neural = NeuralSpeaker(DesktopSupertonicEngine(files), player)
    neural.download()
    waitFor("the failure") { neural.model is NeuralModelState.Failed }
    assertTrue((neural.model as NeuralModelState.Failed).message!!.startsWith("HTTP 404"))
    // The failed download leaves the files incomplete, so the neural speaker is unavailable and
    // PreferredSpeaker hands the text to the system voice.
    assertFalse(files.isComplete())
    PreferredSpeaker(neural, system).speak("Hello", "en-US", 1.0)
    assertEquals(listOf("Hello"), system.spoken)
    neural.close()
  }
}
