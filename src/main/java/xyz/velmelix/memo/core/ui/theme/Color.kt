/*
 * The app's colors: the Material light and dark schemes around the violet brand color, and the
 * matching extended colors (sun and rose containers, star, dot) that MemoTheme provides.
 */
package xyz.velmelix.memo.core.ui.theme

import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * The light Material scheme. Each on-color is the content color drawn over its paired role, for
 * example onPrimaryContainer text on primaryContainer. Any role not listed here keeps the default
 * that lightColorScheme supplies.
 */
val memoLightColorScheme = lightColorScheme(
    primary = Color(0xFF5B3BFF),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFE5DEFF),
    onPrimaryContainer = Color(0xFF1A0063),
    secondary = Color(0xFF5E5A73),
    onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = Color(0xFFE4DFF9),
    onSecondaryContainer = Color(0xFF1B182C),
    tertiary = Color(0xFF8A5100),
    onTertiary = Color(0xFFFFFFFF),
    tertiaryContainer = Color(0xFFFFDCBE),
    onTertiaryContainer = Color(0xFF2C1600),
    error = Color(0xFFBA1A1A),
    onError = Color(0xFFFFFFFF),
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002),
    background = Color(0xFFFCF8FF),
    onBackground = Color(0xFF1C1B20),
    surface = Color(0xFFFCF8FF),
    onSurface = Color(0xFF1C1B20),
    surfaceVariant = Color(0xFFE5E0EC),
    onSurfaceVariant = Color(0xFF48454F),
    outline = Color(0xFF797580),
    outlineVariant = Color(0xFFCAC4D0),
    surfaceContainerLowest = Color(0xFFFFFFFF),
    surfaceContainerLow = Color(0xFFF6F2FA),
    surfaceContainer = Color(0xFFF0ECF4),
    surfaceContainerHigh = Color(0xFFEBE6EE),
    surfaceContainerHighest = Color(0xFFE5E1E9),
)

/**
 * The dark counterpart sets exactly the same roles as the light scheme. A component that reads a
 * role therefore gets a value in both themes, and no role silently falls back to a library default
 * in only one theme. Roles not listed take the darkColorScheme defaults.
 */
val memoDarkColorScheme = darkColorScheme(
    primary = Color(0xFFC9BEFF),
    onPrimary = Color(0xFF2E009C),
    primaryContainer = Color(0xFF4420D9),
    onPrimaryContainer = Color(0xFFE5DEFF),
    secondary = Color(0xFFC8C3DC),
    onSecondary = Color(0xFF302D41),
    secondaryContainer = Color(0xFF474459),
    onSecondaryContainer = Color(0xFFE4DFF9),
    tertiary = Color(0xFFFFB871),
    onTertiary = Color(0xFF4A2800),
    tertiaryContainer = Color(0xFF693C00),
    onTertiaryContainer = Color(0xFFFFDCBE),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),
    background = Color(0xFF141318),
    onBackground = Color(0xFFE5E1E9),
    surface = Color(0xFF141318),
    onSurface = Color(0xFFE5E1E9),
    surfaceVariant = Color(0xFF48454F),
    onSurfaceVariant = Color(0xFFCAC4D0),
    outline = Color(0xFF938F99),
    outlineVariant = Color(0xFF48454F),
    surfaceContainerLowest = Color(0xFF0F0E13),
    surfaceContainerLow = Color(0xFF1C1B20),
    surfaceContainer = Color(0xFF201F24),
    surfaceContainerHigh = Color(0xFF2B292F),
    surfaceContainerHighest = Color(0xFF36343A),
)

/**
 * Extended roles that Material's scheme has no slot for. Each container comes with its matching
 * on-color, so text placed on sunContainer should use onSunContainer, and the same goes for rose.
 */
val memoLightExtendedColors = MemoExtendedColors(
    sunContainer = Color(0xFFFFF0B8),
    onSunContainer = Color(0xFF3D2F00),
    roseContainer = Color(0xFFFFD9E2),
    onRoseContainer = Color(0xFF3E001D),
    star = Color(0xFFE0A200),
    dot = Color(0xFFE5484D),
)

/**
 * Dark values for the same six roles as the light set. Both sets must name every role, so adding a
 * role means adding it to both.
 */
val memoDarkExtendedColors = MemoExtendedColors(
    sunContainer = Color(0xFF574500),
    onSunContainer = Color(0xFFFFE07A),
    roseContainer = Color(0xFF5E1133),
    onRoseContainer = Color(0xFFFFD9E2),
    star = Color(0xFFFFD14A),
    dot = Color(0xFFFF8A8E),
)
