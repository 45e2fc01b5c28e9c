/*
 * Supplies the desktop Speaker to Compose and builds the lookup from language tags to engine voice
 * ids. rememberSpeaker keeps one DesktopSpeaker per composition and closes it on dispose.
 * voiceIndex sorts voices by quality so the first, best entry for each key wins.
 */
package xyz.velmelix.memo.core.speech

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember

@Composable
fun rememberSpeaker(): Speaker {
    val speaker = remember { DesktopSpeaker(DesktopTtsEngine.forCurrentOs()) }
    // Keyed on the remembered instance, so close runs once, when this call site leaves
    // composition.
    DisposableEffect(speaker) { onDispose { speaker.close() } }
    return speaker
}

/**
 * Build a `normalised-BCP-47-tag → engine voice id` index from [voices]. When two voices
 * map onto the same tag, keep the one with the highest [DesktopVoice.quality].
 *
 * Each voice is also indexed under its bare-language tag (`sk-SK` → `sk`). `putIfAbsent`
 * keeps the higher-quality entry when several voices share the same bare-language stem.
 */
internal fun voiceIndex(voices: List<DesktopVoice>): Map<String, String> {
    val index = LinkedHashMap<String, String>()
    // Process highest-quality voices first so putIfAbsent lets them win on collisions.
    voices.sortedByDescending { it.quality }.forEach { voice ->
        val tag = normalizeLanguageTag(voice.languageTag)?.lowercase() ?: return@forEach
        index.putIfAbsent(tag, voice.id)
        // Keys are lowercased, so an sk-SK voice fills both "sk-sk" and "sk", and a lower-quality
        // sk voice adds nothing.
        index.putIfAbsent(tag.substringBefore('-'), voice.id)
    }
    return index
}
