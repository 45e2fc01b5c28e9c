/*
 * Exposes the current Speaker and speech rate to Compose, with NoSpeaker as the silent default.
 */
@file:JvmName("SpeakerKt")

package xyz.velmelix.memo.core.speech

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf

val LocalSpeaker = staticCompositionLocalOf<Speaker> { NoSpeaker }

/**
 * The user's speech rate, where `1.0` is the normal reading speed. Defaults to `1.0`.
 */
val LocalSpeechRate = compositionLocalOf { 1.0 }
