/*
 * Lists the origins of newly added items, each paired with its fixed lowercase id.
 */
package xyz.velmelix.memo.core.telemetry.analytics

/** Where a newly added item came from, with its reported [id]. */
enum class AddSource(val id: String) {
    IMPORT("import"),
    PASTE("paste"),
    QUICK_ADD("quick_add"),
    CAPTURE("capture"),
    AI("ai"),
    INBOX_FILL("inbox_fill"),
}
