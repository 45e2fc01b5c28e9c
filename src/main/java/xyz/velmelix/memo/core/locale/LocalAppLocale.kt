/*
 * Carries the app locale through Compose as a string and keeps the JVM default locale matching it.
 * Each provides call turns a tag into a Locale, sets it as the default and returns the value for a
 * provider, which current then reads.
 */
package xyz.velmelix.memo.core.locale

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.staticCompositionLocalOf
import java.util.Locale

object LocalAppLocale {
    /** Current app locale as a string; defaults to the JVM default locale. */
    private val LocalLocaleTag: ProvidableCompositionLocal<String> =
        staticCompositionLocalOf { Locale.getDefault().toString() }

    /** Current app locale as a string. */
    val current: String
        @Composable get() = LocalLocaleTag.current

    // Device locale captured on first use; used when no language tag is given.
    private var defaultLocale: Locale? = null

    /**
     * Provides the locale for [value] (or the captured device locale when null)
     * and sets it as the JVM default locale so platform formatters use it.
     */
    @Composable
    fun provides(value: String?): ProvidedValue<*> {
        // Captured before the first setDefault call, because a later getDefault would return the
        // app's override instead of the device locale.
        if (defaultLocale == null) {
            defaultLocale = runCatching { Locale.getDefault() }.getOrDefault(Locale.ENGLISH)
        }
        // "es" gives Locale es, while null restores the captured device locale.
        val locale = value?.let(Locale::forLanguageTag) ?: defaultLocale!!
        runCatching { Locale.setDefault(locale) }
        return LocalLocaleTag.provides(locale.toString())
    }
}
