package xyz.velmelix.memo.training.learning

// Speech preferences: auto-speak is off by default; rate 1.0 is the default speed.
data class SpeechSettings(
    val autoSpeak: Boolean = false,
    val rate: Double = 1.0,
    val engine: SpeechEngine = SpeechEngine.SYSTEM,
    val voice: NeuralVoice = NeuralVoice.F1,
)
