package xyz.velmelix.memo.core.speech

/** Plays WAV bytes and lets the caller stop playback. */
interface WavPlayer {
    /** Plays [wav]. */
    fun play(wav: ByteArray)

    /** Stops any in-flight playback. */
    fun stop()

    /** Releases audio resources. */
    fun release()
}
