package xyz.velmelix.memo.feature.pick.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Цвета и иконка, которыми рисуется вариант ответа. */
internal data class OptionLook(
    val container: Color,
    val border: Color,
    val content: Color,
    val keyContainer: Color,
    val keyContent: Color,
    val icon: ImageVector?,
    val iconTint: Color,
)
