package xyz.velmelix.memo.core.speech

/** A voice the OS exposes. One type all backends map into. */
data class DesktopVoice(val id: String, val languageTag: String, val quality: Int = 0)
