/*
 * Declares the string get and put contract that every settings store implements.
 */
package xyz.velmelix.memo.core.settings

/** A tiny string key-value store for user preferences. */
interface AppSettingsStore {
    fun getString(key: String): String?
    fun putString(key: String, value: String)
}
