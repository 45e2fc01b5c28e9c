/*
 * Keeps settings in a plain map for the life of the process, so nothing survives a restart.
 */
package xyz.velmelix.memo.core.settings

/** In-memory store; no `Preferences` required. */
class InMemorySettingsStore : AppSettingsStore {
    private val values = mutableMapOf<String, String>()
    override fun getString(key: String): String? = values[key]
    override fun putString(key: String, value: String) {
        // Writing an existing key replaces its old value.
        values[key] = value
    }
}
