/*
 * Models the user's language choice, turns it into a settings key and back, and applies it to
 * Compose content. AppEnvironment passes the tag to LocalAppLocale.provides, which also changes
 * the JVM default locale. It then keys the content on the language so the subtree is rebuilt.
 */
package xyz.velmelix.memo.core.locale

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key

/**
 * User-selectable app language. [tag] is a BCP-47 language tag, or null for
 * [SYSTEM], which follows the device locale and is also the fallback for
 * unknown stored values.
 *
 * [toStored] gives the stable key persisted in settings.
 */
enum class AppLanguage(val tag: String?) {
    SYSTEM(tag = null),
    ENGLISH(tag = "en"),
    UKRAINIAN(tag = "uk"),
    SPANISH(tag = "es");

    fun toStored(): String = tag ?: SYSTEM_VALUE

    companion object {
        private const val SYSTEM_VALUE = "system"

        /**
         * Only non-null tags can match, so "system", null or an unknown value such as "de" all
         * fall back to SYSTEM.
         */
        fun fromStored(value: String?): AppLanguage =
            entries.firstOrNull { it.tag != null && it.tag == value } ?: SYSTEM
    }
}

/**
 * Wraps app content with the chosen [AppLanguage]. Provides the locale through
 * [LocalAppLocale], which also sets the JVM default locale.
 *
 * The content is wrapped in [key] so the subtree is disposed and recomposed on
 * every language change and no text keeps a stale locale.
 */
@Composable
fun AppEnvironment(language: AppLanguage, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalAppLocale.provides(language.tag)) {
        key(language) { content() }
    }
}
