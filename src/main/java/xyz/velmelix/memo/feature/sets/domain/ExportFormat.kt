package xyz.velmelix.memo.feature.sets.domain

/**
 * A serialization a shared set can take, with the file extension and MIME type it is written with.
 */
enum class ExportFormat(val extension: String, val mimeType: String) {
    /** A pretty-printed JSON object with the set's language and items. */
    JSON("json", "application/json"),
    /** One `type|front|back|example|tags` line per item, after `#` header lines. */
    TXT("txt", "text/plain"),
}
