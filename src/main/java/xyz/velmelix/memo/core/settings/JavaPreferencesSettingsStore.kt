/*
 * Stores settings in the current user's java.util.prefs node and flushes after every write, so
 * each value is pushed to the backing store at once.
 */
package xyz.velmelix.memo.core.settings

import java.util.prefs.Preferences

internal class JavaPreferencesSettingsStore : AppSettingsStore {
    private val prefs = Preferences.userRoot().node("xyz/velmelix/memo")

    /**
     * The null default makes a missing key read as null, as the interface expects.
     */
    override fun getString(key: String): String? = prefs.get(key, null)
    override fun putString(key: String, value: String) {
        prefs.put(key, value)
        // Persist right away; a failed flush is ignored.
        runCatching { prefs.flush() }
    }
}
