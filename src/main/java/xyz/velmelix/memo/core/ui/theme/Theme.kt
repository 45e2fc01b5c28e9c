/*
 * Wraps a screen's content in the app theme: MemoTheme picks the light or dark colors from one
 * flag, publishes the extended colors and extra text styles through composition locals, then
 * applies MaterialTheme inside that provider.
 */
package xyz.velmelix.memo.core.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Theme entry point.
 *
 * Picks the light or dark color scheme, provides the extended colors and the
 * extra text styles through composition locals, and wraps the content in
 * [MaterialTheme] with the app's shapes and typography.
 *
 * Usage from a screen:
 * ```
 * val extColors = LocalMemoExtendedColors.current
 * val text = LocalMemoTypeExtras.current
 * ```
 */

val LocalMemoExtendedColors = staticCompositionLocalOf { memoLightExtendedColors }

/**
 * Has no default, so reading it outside MemoTheme throws, whereas LocalMemoExtendedColors falls
 * back to the light set.
 */
val LocalMemoTypeExtras = staticCompositionLocalOf<MemoTypeExtras> {
    error("MemoTypeExtras not provided. Wrap content in MemoTheme { }.")
}

@Composable
fun MemoTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Both choices key off the same flag, so the Material colors and the extended colors always
    // match.
    val colorScheme = if (darkTheme) memoDarkColorScheme else memoLightColorScheme
    val extended = if (darkTheme) memoDarkExtendedColors else memoLightExtendedColors

    CompositionLocalProvider(
        LocalMemoExtendedColors provides extended,
        LocalMemoTypeExtras provides memoTypeExtras(),
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = MemoShapes,
            typography = memoTypography(),
            content = content,
        )
    }
}
