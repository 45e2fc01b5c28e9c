/*
 * Picks a speech backend for the current OS and drives it through command-line tools, mapping each
 * tool's voice listing into DesktopVoice. Voice listing goes through the private run helper, which
 * merges stderr into stdout, waits up to ten seconds for the tool to exit and turns any failure
 * into an empty string, so a missing tool yields an empty voice list. Speaking instead returns the
 * live Process at once, and the caller decides whether to wait for it or kill it.
 */
package xyz.velmelix.memo.core.speech

import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.roundToInt

/**
 * The platform side of desktop speech. Each backend produces sound by handing the text to a
 * command-line tool:
 *
 * - **Listing the voices** is a one-shot [run] that blocks and reads the tool's output.
 * - **Speaking** is a [start] that *returns the running process* instead: the caller owns it and
 *   can kill it to cut speech off.
 */
internal sealed interface DesktopTtsEngine {
    /** The voices to choose from. Blocks. */
    fun listVoices(): List<DesktopVoice>

    /**
     * Starts speaking [text] with [voice] at [rate] (1.0 = normal) and returns the process so the
     * caller can follow or kill it. The text is passed as its own argument or over stdin, never
     * interpolated into a command string.
     */
    fun start(text: String, voice: String, rate: Double): Process

    /** macOS, through `say`. */
    object MacSay : DesktopTtsEngine {
        // A voice line of `say -v ?`: the name, the locale, then `#` and a sample sentence.
        private val line = Regex("^(.+?)\\s+([A-Za-z]{2,3}[_-][A-Za-z0-9]{2,4})\\s+#")

        override fun listVoices(): List<DesktopVoice> =
            run("say", "-v", "?").lines().mapNotNull(::parseVoice)

        /** Parses one line of `say -v ?`, or returns null when it is not a voice line. */
        fun parseVoice(text: String): DesktopVoice? {
            // The input is trimmed before matching, and header, blank or otherwise unmatched lines
            // return null so that mapNotNull drops them.
            val match = line.find(text.trim()) ?: return null
            val name = match.groupValues[1].trim()
            // Ranks voices by name: a name containing Premium gets 2, one containing Enhanced gets
            // 1, and any other name gets 0; Premium is tested first, so a name with both words
            // still ranks 2.
            val quality = when {
                name.contains("Premium") -> 2
                name.contains("Enhanced") -> 1
                else -> 0
            }
            return DesktopVoice(id = name, languageTag = match.groupValues[2], quality = quality)
        }

        /**
         * The rate is scaled from DEFAULT_WPM, so 1.5 gives 262.5, which rounds to 263 words per
         * minute; the "--" ends the options, so text that starts with a dash is spoken rather than
         * read as a flag.
         */
        override fun start(text: String, voice: String, rate: Double) =
            ProcessBuilder("say", "-v", voice, "-r", (DEFAULT_WPM * rate).roundToInt().toString(), "--", text).start()
    }

    /**
     * Windows. The voices behind `SpeechSynthesizer` are reached through `powershell` driving
     * `System.Speech`.
     *
     * The voice is selected by **`VoiceInfo.Name`, which is exactly what `listVoices` returns**.
     */
    object WindowsSpeech : DesktopTtsEngine {
        override fun listVoices(): List<DesktopVoice> = run(
            "powershell",
            "-NoProfile",
            "-NonInteractive",
            "-Command",
            "Add-Type -AssemblyName System.Speech; " +
                "(New-Object System.Speech.Synthesis.SpeechSynthesizer).GetInstalledVoices() | " +
                "ForEach-Object { \$_.VoiceInfo.Culture.Name + '|' + \$_.VoiceInfo.Name }",
        ).lines().mapNotNull { line ->
            val (culture, name) = line.trim().split('|', limit = 2).takeIf { it.size == 2 } ?: return@mapNotNull null
            // The split uses a limit of 2, so a voice name that itself contains '|' stays whole,
            // while lines with no '|' are skipped.
            DesktopVoice(id = name.trim(), languageTag = culture.trim())
        }

        override fun start(text: String, voice: String, rate: Double): Process {
            // SAPI rates run from -10 (slowest) to 10.
            val sapiRate = ((rate - 1.0) * 10).roundToInt().coerceIn(-10, 10)
            // The rate maps 1.0 to 0, with ten steps per 1.0 of rate: 1.5 gives 5, 0.5 gives -5,
            // and 2.5 gives 15, which is clamped to 10; single quotes in the voice name are
            // doubled so that it stays one PowerShell single-quoted literal.
            val selectBy = "'${voice.replace("'", "''")}'"
            // UTF-8 input so that non-ASCII text read from stdin reaches the engine intact.
            val script =
                "[Console]::InputEncoding = [Text.Encoding]::UTF8; " +
                    "Add-Type -AssemblyName System.Speech; " +
                    "\$s = New-Object System.Speech.Synthesis.SpeechSynthesizer; " +
                    "\$s.SelectVoice($selectBy); \$s.Rate = $sapiRate; \$s.Speak([Console]::In.ReadToEnd())"
            // The process has to be started before anything is written, because its stdin only
            // exists once it runs.
            val process = ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-Command", script).start()
            // The text goes over stdin rather than into the script.
            process.outputStream.use { it.write(text.toByteArray(Charsets.UTF_8)) }
            // Closing stdin via use is what lets ReadToEnd return in the script, so speech begins
            // only after the whole text has been written.
            return process
        }
    }

    /** Linux, through espeak-ng; where it is missing there are no voices at all. */
    object Espeak : DesktopTtsEngine {
        override fun listVoices(): List<DesktopVoice> = run("espeak-ng", "--voices")
            .lines()
            .drop(1) // the header row
            .mapNotNull { line ->
                val tag = line.trim().split(Regex("\\s+")).getOrNull(1) ?: return@mapNotNull null
                // The second whitespace-separated column is used as both the id and the language
                // tag, and rows with fewer columns are skipped.
                DesktopVoice(id = tag, languageTag = tag)
            }

        override fun start(text: String, voice: String, rate: Double): Process =
            ProcessBuilder(command(text, voice, rate)).start()

        /** The command line [start] runs: the rate is scaled from DEFAULT_WPM, and "--" ends the options. */
        fun command(text: String, voice: String, rate: Double): List<String> =
            listOf("espeak-ng", "-v", voice, "-s", (DEFAULT_WPM * rate).roundToInt().toString(), "--", text)
    }

    companion object {
        /** Words per minute at rate 1.0. */
        const val DEFAULT_WPM = 175

        /** The engine for the current OS, or null where there is none. */
        fun forCurrentOs(): DesktopTtsEngine? {
            // A missing os.name becomes an empty string, which matches no branch and so yields
            // null, and the first matching branch wins.
            val os = System.getProperty("os.name").orEmpty().lowercase()
            return when {
                "mac" in os -> MacSay
                "win" in os -> WindowsSpeech
                "linux" in os -> Espeak
                else -> null
            }
        }

        /**
         * Runs [command] and returns its output, stderr included, or an empty string when it
         * fails. Never throws.
         */
        private fun run(vararg command: String): String = runCatching {
            // With stderr merged into stdout, a single read drains both streams, and error text
            // ends up in the returned output.
            val process = ProcessBuilder(*command).redirectErrorStream(true).start()
            var output = ""
            // The read runs on its own thread so that the timed wait below bounds it.
            val reader = thread(isDaemon = true) {
                runCatching { output = process.inputStream.bufferedReader().readText() }
            }
            // Bounds a tool that does not exit.
            if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly()
            reader.join()
            // The output that was read is returned even when the process had to be destroyed.
            output
        }.getOrDefault("")
    }
}
