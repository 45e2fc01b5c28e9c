/*
 * Enumerates update prompt kinds, each mapped to the snake_case string sent instead of its name.
 */
package xyz.velmelix.memo.core.telemetry.analytics

/** Which kind of update prompt was put on screen. A closed list; the wire carries [id]. */
enum class UpdatePromptKind(val id: String) {
    AVAILABLE("available"),

    SYNC_WILL_PAUSE("sync_will_pause"),

    SYNC_PAUSED("sync_paused"),

    STOPPED("stopped"),
}
