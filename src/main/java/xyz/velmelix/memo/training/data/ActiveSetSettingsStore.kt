/*
 * Persists the active learning set and each set's activation time as strings in AppSettingsStore,
 * with times kept in a semicolon-separated id=millis format.
 */
package xyz.velmelix.memo.training.data

import xyz.velmelix.memo.core.settings.AppSettingsStore
import xyz.velmelix.memo.training.learning.ActiveSetStore

class ActiveSetSettingsStore(
    private val store: AppSettingsStore,
) : ActiveSetStore {
    /**
     * Null is written as an empty string, and the getter turns an empty or blank value back into
     * null.
     */
    override var activeSetId: String?
        get() = store.getString(KEY)?.takeIf { it.isNotBlank() }
        set(value) = store.putString(KEY, value.orEmpty())

    override var activatedAt: Map<String, Long>
        get() = decodeActivity(store.getString(ACTIVITY_KEY))
        set(value) = store.putString(ACTIVITY_KEY, encodeActivity(value))

    private companion object {
        const val KEY = "learning.active_set"
        const val ACTIVITY_KEY = "learning.set_activated_at"
    }
}

fun encodeActivity(activity: Map<String, Long>): String =
    activity.entries.joinToString(";") { "${it.key}=${it.value}" }

/**
 * Parsing "a=1;b=x;=3" yields {a=1}, because entries without an id or a numeric time are dropped.
 * Null or empty input gives an empty map, and a repeated id keeps its last value.
 */
fun decodeActivity(raw: String?): Map<String, Long> =
    raw.orEmpty().split(';').mapNotNull { entry ->
        val id = entry.substringBefore('=', missingDelimiterValue = "")
        val timestamp = entry.substringAfter('=', missingDelimiterValue = "").toLongOrNull()
        if (id.isBlank() || timestamp == null) null else id to timestamp
    }.toMap()
