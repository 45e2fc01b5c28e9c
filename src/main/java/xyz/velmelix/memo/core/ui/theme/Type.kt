/*
 * Builds the app's text styles from two bundled font families: a heading family loaded in three
 * heavy weights and a reading family in three lighter ones. memoTypography fills Material's
 * standard slots and memoTypeExtras fills the app's own MemoTypeExtras. Both load the fonts on
 * each call and share the private style helper, which turns whole-sp sizes and em spacing into a
 * TextStyle.
 */
package xyz.velmelix.memo.core.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.Font
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.robotoflex_medium
import xyz.velmelix.memo.resources.robotoflex_regular
import xyz.velmelix.memo.resources.robotoflex_semibold
import xyz.velmelix.memo.resources.unbounded_bold
import xyz.velmelix.memo.resources.unbounded_extrabold
import xyz.velmelix.memo.resources.unbounded_semibold

/**
 * Typography.
 *
 * Font families:
 * - Unbounded      — display headings (600/700/800)
 * - Roboto Flex    — reading text (400/500/600)
 */

/**
 * FontFamily for headings — Unbounded.
 */
@androidx.compose.runtime.Composable
public fun unboundedFontFamily(): FontFamily = FontFamily(
    Font(Res.font.unbounded_semibold, FontWeight.SemiBold),
    Font(Res.font.unbounded_bold, FontWeight.Bold),
    Font(Res.font.unbounded_extrabold, FontWeight.ExtraBold),
)

/**
 * FontFamily for reading text — Roboto Flex.
 */
@androidx.compose.runtime.Composable
public fun robotoFlexFontFamily(): FontFamily = FontFamily(
    Font(Res.font.robotoflex_regular, FontWeight.Normal),
    Font(Res.font.robotoflex_medium, FontWeight.Medium),
    Font(Res.font.robotoflex_semibold, FontWeight.SemiBold),
)

/**
 * Builds a TextStyle from family, weight, size and line height (sp) and
 * letter spacing (em).
 */
private fun style(
    family: FontFamily,
    weight: FontWeight,
    size: Int,
    lineHeight: Int,
    letterSpacingEm: Double = 0.0,
) = TextStyle(
    fontFamily = family,
    fontWeight = weight,
    fontSize = size.sp,
    lineHeight = lineHeight.sp,
    letterSpacing = letterSpacingEm.em,
)

/**
 * Material3 typography — fills the 15 standard M3 slots.
 */
@androidx.compose.runtime.Composable
public fun memoTypography(): Typography {
    // The families come from composable resource calls, which is why this function and
    // memoTypeExtras must themselves be composable and run inside composition.
    val unbounded = unboundedFontFamily()
    val roboto = robotoFlexFontFamily()
    // Each slot passes size, line height, then letter spacing. For example, displayLarge gets
    // 48.sp text on a 56.sp line at -0.02em, about 0.96sp tighter per character. Every weight
    // requested here is one its family loads: ExtraBold and Bold from the heading family, Medium
    // and Normal from the reading family.
    return Typography(
        displayLarge = style(unbounded, FontWeight.ExtraBold, 48, 56, -0.02),
        displayMedium = style(unbounded, FontWeight.ExtraBold, 40, 48, -0.02),
        displaySmall = style(unbounded, FontWeight.ExtraBold, 32, 40, -0.02),

        headlineLarge = style(unbounded, FontWeight.Bold, 36, 44, 0.0),
        headlineMedium = style(unbounded, FontWeight.Bold, 26, 32, 0.0),
        headlineSmall = style(unbounded, FontWeight.Bold, 22, 28, 0.0),

        titleLarge = style(roboto, FontWeight.Medium, 22, 28, 0.0),
        titleMedium = style(roboto, FontWeight.Medium, 16, 24, 0.01),
        titleSmall = style(roboto, FontWeight.Medium, 14, 20, 0.007),

        bodyLarge = style(roboto, FontWeight.Normal, 16, 24, 0.003),
        bodyMedium = style(roboto, FontWeight.Normal, 14, 20, 0.002),
        bodySmall = style(roboto, FontWeight.Normal, 12, 16, 0.003),

        labelLarge = style(roboto, FontWeight.Medium, 14, 20, 0.007),
        labelMedium = style(roboto, FontWeight.Medium, 12, 16, 0.04),
        labelSmall = style(roboto, FontWeight.Medium, 11, 16, 0.045),
    )
}

/**
 * Extra text styles — 6 additional slots not covered by Material3.
 */
@androidx.compose.runtime.Composable
public fun memoTypeExtras(): MemoTypeExtras {
    val unbounded = unboundedFontFamily()
    val roboto = robotoFlexFontFamily()
    // These styles use the same families and helper but live outside Typography, so screens read
    // them through LocalMemoTypeExtras rather than MaterialTheme.typography. The small card title, for
    // instance, uses the heading family at 14.sp Bold, unlike Material's labels, which use the
    // reading family.
    return MemoTypeExtras(
        logo = style(unbounded, FontWeight.ExtraBold, 22, 28, 0.0),
        cardTitle = style(unbounded, FontWeight.Bold, 18, 24, 0.0),
        cardTitleSmall = style(unbounded, FontWeight.Bold, 14, 20, 0.0),
        labelProminent = style(roboto, FontWeight.SemiBold, 16, 24, 0.0),
        gamePrompt = style(roboto, FontWeight.Medium, 20, 28, 0.0),
        gameWord = style(roboto, FontWeight.Medium, 28, 36, 0.0),
    )
}
