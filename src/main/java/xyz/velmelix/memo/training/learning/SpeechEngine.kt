package xyz.velmelix.memo.training.learning

// Text-to-speech engine kind.
enum class SpeechEngine { SYSTEM, NEURAL }
