/*
 * Plays one WAV buffer at a time: each play first stops and closes the previous clip, then opens a
 * fresh Clip from the bytes and starts it. Both play and stop lock the instance, so the clip field
 * is never swapped in the middle of another call.
 */
package xyz.velmelix.memo.core.speech

import java.io.ByteArrayInputStream

import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.LineEvent

/** Plays WAV bytes through a javax.sound `Clip`. Any playback failure is swallowed.
 * [stop] cuts a clip that is still playing. */
internal class ClipWavPlayer : WavPlayer {
    private var clip: Clip? = null

    @Synchronized
    override fun play(wav: ByteArray) {
        stop()
        // A failure in getClip, in decoding or in open leaves clip null, so nothing is played.
        clip = runCatching {
            AudioSystem.getClip().apply {
                // Closes the line when playback ends on its own, even if stop is never called.
                addLineListener { event ->
                    if (event.type == LineEvent.Type.STOP) event.line.close()
                }
                AudioSystem.getAudioInputStream(ByteArrayInputStream(wav)).use { open(it) }
                start()
            }
        }.getOrNull()
    }

    @Synchronized
    override fun stop() {
        clip?.let {
            runCatching { it.stop() }
            it.close()
        }
        clip = null
    }

    override fun release() = stop()
}
