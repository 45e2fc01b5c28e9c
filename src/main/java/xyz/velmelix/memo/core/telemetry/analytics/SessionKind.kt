/*
 * Names each session kind once, pairing it with the lowercase string sent on the wire.
 */
package xyz.velmelix.memo.core.telemetry.analytics

/** Session dimensions; the wire carries [id]. */
enum class SessionKind(val id: String) {
    DAILY("daily"),

    WRITE("write"),
    PICK("pick"),
    BUILD("build"),
    DICTATION("dictation"),

    FLASHCARDS("flashcards"),

    MATCH("match"),
    ;
}
