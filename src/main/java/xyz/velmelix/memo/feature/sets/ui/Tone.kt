package xyz.velmelix.memo.feature.sets.ui

import androidx.compose.ui.graphics.Color

/** Пара цветов: фон контейнера и цвет содержимого. */
internal data class Tone(val container: Color, val content: Color)
