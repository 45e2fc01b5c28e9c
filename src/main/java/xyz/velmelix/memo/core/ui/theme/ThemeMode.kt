/*
 * Maps the user's theme choice to a dark or light decision, and converts it to and from a stored
 * string.
 */
package xyz.velmelix.memo.core.ui.theme

/**
 * What the user picked in Settings. [SYSTEM] follows the platform's dark/light
 * preference. [LIGHT] / [DARK] are explicit overrides that ignore the OS.
 *
 * Stored as a lowercase string ("system" / "light" / "dark").
 */
public enum class ThemeMode {
    SYSTEM,
    LIGHT,
    DARK,
    ;

    public fun isDark(systemDark: Boolean): Boolean = when (this) {
        SYSTEM -> systemDark
        LIGHT -> false
        DARK -> true
    }

    public fun toStored(): String = name.lowercase()

    public companion object {
        // Null or unknown strings fall back to SYSTEM; matching is exact, so "Dark" also gives
        // SYSTEM.
        public fun fromStored(value: String?): ThemeMode = entries
            .firstOrNull { it.toStored() == value } ?: SYSTEM
    }
}
