/*
 * Speaks text through an OS text-to-speech process. Every process start and stop runs on one
 * daemon thread, so the tasks run in the order they were submitted and each new utterance kills
 * the previous process first. Voices load in the background when the speaker is created; until
 * they arrive, lookups return null and speak does nothing.
 */
package xyz.velmelix.memo.core.speech

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Desktop OS text-to-speech: speaks through a [DesktopTtsEngine] process on a single
 * daemon worker thread, using the tag→voice index built from the engine's voices.
 */
internal class DesktopSpeaker(private val engine: DesktopTtsEngine?) : Speaker {
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "aprenzo-speech").apply { isDaemon = true }
    }
    /**
     * Compose state, so UI that reads isAvailable recomposes when the index arrives; null means it
     * is not loaded yet.
     */
    private var voices by mutableStateOf<Map<String, String>?>(null)

    @Volatile
    private var process: Process? = null

    @Volatile
    private var closed = false

    init {
        worker.execute {
            // A null engine or a failing listVoices gives an empty index, so every language
            // reports unavailable.
            voices = voiceIndex(
                engine?.let { runCatching { it.listVoices() }.getOrDefault(emptyList()) }
                    .orEmpty()
            )
        }
    }

    private fun voiceFor(languageTag: String): String? {
        val byTag = voices ?: return null
        val tag = normalizeLanguageTag(languageTag)?.lowercase() ?: return null
        // Falls back from a regional tag to its base language: "pt-br" tries "pt-br", then "pt".
        return byTag[tag] ?: byTag[tag.substringBefore('-')]
    }

    override fun isAvailable(languageTag: String): Boolean = voiceFor(languageTag) != null

    override fun speak(text: String, languageTag: String, rate: Double) {
        val voice = voiceFor(languageTag) ?: return
        val tts = engine ?: return
        if (text.isBlank()) return
        worker.execute {
            if (closed) return@execute
            stopProcess()
            process = runCatching { tts.start(text, voice, rate) }.getOrNull()
            if (closed) stopProcess()
        }
    }

    override fun stop() {
        worker.execute { stopProcess() }
    }

    private fun stopProcess() {
        process?.let { if (it.isAlive) it.destroy() }
        process = null
    }

    /**
     * Stops the current process on the caller's thread; shutdown lets queued tasks finish but
     * accepts no new ones.
     */
    fun close() {
        closed = true
        stopProcess()
        worker.shutdown()
    }
}
