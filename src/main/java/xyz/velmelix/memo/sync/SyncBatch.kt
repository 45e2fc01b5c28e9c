/*
 * Carries one device's changes under a sequence number, the unit exchanged during sync.
 */
package xyz.velmelix.memo.sync

import xyz.velmelix.memo.sync.model.SyncChanges
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import xyz.velmelix.memo.sync.model.SyncedAnswer
import xyz.velmelix.memo.sync.model.SyncedInboxEntry
import xyz.velmelix.memo.sync.model.SyncedItem
import xyz.velmelix.memo.sync.model.SyncedProgress
import xyz.velmelix.memo.sync.model.SyncedSet
import xyz.velmelix.memo.sync.model.SyncedSetting

// 1 バッチ = 1 端末の 1 つの差分。
data class SyncBatch(
  val deviceId: String,
  val seq: Long,
  val changes: SyncChanges,
) {
  companion object {
    const val FORMAT_VERSION = 1
  }
}

/*
 * Converts a batch of sync changes (sets, items, progress, answers, inbox entries and settings)
 * into UTF-8 JSON bytes and back again. encode writes a header of version, device and sequence
 * number, then one array per change kind. Each row in an array is built by that type's toJson and
 * ends with the shared updatedAt, deleted and deviceId fields from putSyncFields. decodeSyncBatch
 * parses the bytes, checks the version and maps each array back through the matching reader, which
 * pulls fields with small typed accessors. Each writer and reader pair must use identical keys,
 * because a renamed key either throws on read or quietly decodes as null.
 */
/**
 * Encoding and decoding of a [SyncBatch] as UTF-8 JSON.
 *
 * The batch carries a format version `v`; batches with a newer version
 * than 1 are rejected. Keys the reader does not know are ignored.
 */

fun SyncBatch.encode(): ByteArray {
    // Keys are written in insertion order, so header keys come first and the arrays follow in this
    // fixed order. The reader looks keys up by name, so the order has no meaning.
    val json = buildJsonObject {
        // The version written is always 1, which is the highest version decodeSyncBatch accepts.
        put("v", SyncBatch.FORMAT_VERSION)
        put("device", deviceId)
        put("seq", seq)
        // An empty change list still writes an empty array instead of leaving the key out.
        put("sets", buildJsonArray { changes.sets.forEach { add(it.toJson()) } })
        put("items", buildJsonArray { changes.items.forEach { add(it.toJson()) } })
        put("progress", buildJsonArray { changes.progress.forEach { add(it.toJson()) } })
        put("answers", buildJsonArray { changes.answers.forEach { add(it.toJson()) } })
        put("inbox", buildJsonArray { changes.inbox.forEach { add(it.toJson()) } })
        put("settings", buildJsonArray { changes.settings.forEach { add(it.toJson()) } })
    }
    // toString on a JsonObject produces compact JSON text, which is then encoded as UTF-8 bytes.
    return json.toString().encodeToByteArray()
}

fun decodeSyncBatch(bytes: ByteArray): SyncBatch {
    // decodeToString replaces malformed UTF-8 with replacement characters instead of throwing. A
    // root that is not a JSON object throws from jsonObject.
    val root = Json.parseToJsonElement(bytes.decodeToString()).jsonObject
    // A missing "v" throws NoSuchElementException from getValue, and a value that is not an
    // integer throws from int.
    val version = root.getValue("v").jsonPrimitive.int
    // Only an upper bound is checked, so versions 1, 0 and negative values are all read with the
    // same layout.
    if (version > SyncBatch.FORMAT_VERSION) throw UnsupportedSyncFormatException(version)
    // The device and seq header fields are required, and an absent one throws. The arrays go
    // through rows, so a missing array decodes as an empty list.
    return SyncBatch(
        deviceId = root.string("device"),
        seq = root.long("seq"),
        changes = SyncChanges(
            sets = root.rows("sets").map { it.toSet() },
            items = root.rows("items").map { it.toItem() },
            progress = root.rows("progress").map { it.toProgress() },
            answers = root.rows("answers").map { it.toAnswer() },
            inbox = root.rows("inbox").map { it.toInboxEntry() },
            settings = root.rows("settings").map { it.toSetting() }
        )
    )
}

// region Per-row codecs. Absent optional fields read as null.

private fun SyncedSet.toJson() = buildJsonObject {
    put("id", id)
    put("name", name)
    put("createdAtMillis", createdAtMillis)
    put("language", language)
    // Every row type ends with the same three sync fields, all written through putSyncFields.
    putSyncFields(updatedAt, deleted, deviceId)
}

/**
 * A missing required field throws. language and deviceId come back null when they are absent or
 * JSON null.
 */
private fun JsonObject.toSet() = SyncedSet(
    id = string("id"),
    name = string("name"),
    createdAtMillis = long("createdAtMillis"),
    language = stringOrNull("language"),
    updatedAt = long("updatedAt"),
    deleted = boolean("deleted"),
    deviceId = stringOrNull("deviceId")
)

private fun SyncedItem.toJson() = buildJsonObject {
    put("id", id)
    put("type", type)
    put("front", front)
    put("back", back)
    // Nullable values such as example, tags and learnSoonAt are written as JSON null rather than
    // left out. The readers treat an explicit null and an absent key the same way.
    put("example", example)
    put("tags", tags)
    put("setId", setId)
    put("position", position)
    put("learnSoonAt", learnSoonAt)
    putSyncFields(updatedAt, deleted, deviceId)
}

private fun JsonObject.toItem() = SyncedItem(
    id = string("id"),
    type = string("type"),
    front = string("front"),
    back = string("back"),
    example = stringOrNull("example"),
    tags = stringOrNull("tags"),
    setId = string("setId"),
    position = long("position"),
    learnSoonAt = longOrNull("learnSoonAt"),
    updatedAt = long("updatedAt"),
    deleted = boolean("deleted"),
    deviceId = stringOrNull("deviceId")
)

private fun SyncedInboxEntry.toJson() = buildJsonObject {
    put("id", id)
    put("setId", setId)
    put("front", front)
    put("example", example)
    put("source", source)
    put("createdAtMillis", createdAtMillis)
    putSyncFields(updatedAt, deleted, deviceId)
}

private fun JsonObject.toInboxEntry() = SyncedInboxEntry(
    id = string("id"),
    setId = string("setId"),
    front = string("front"),
    example = stringOrNull("example"),
    source = stringOrNull("source"),
    createdAtMillis = long("createdAtMillis"),
    updatedAt = long("updatedAt"),
    deleted = boolean("deleted"),
    deviceId = stringOrNull("deviceId")
)

/**
 * score is always a number. stability, difficulty and the optional timestamps may be null and are
 * then written as JSON null.
 */
private fun SyncedProgress.toJson() = buildJsonObject {
    put("itemId", itemId)
    put("state", state)
    put("score", score)
    put("stability", stability)
    put("difficulty", difficulty)
    put("dueAtMillis", dueAtMillis)
    put("lastReviewedAtMillis", lastReviewedAtMillis)
    put("introducedAtMillis", introducedAtMillis)
    put("reviewCount", reviewCount)
    put("lapses", lapses)
    put("successDays", successDays)
    put("lastSuccessDay", lastSuccessDay)
    put("lastRecallSuccess", lastRecallSuccess)
    putSyncFields(updatedAt, deleted, deviceId)
}

/**
 * longOrNull and doubleOrNull also return null when a value is present but does not parse as a
 * number. A malformed optional field therefore becomes null instead of failing the whole batch.
 */
private fun JsonObject.toProgress() = SyncedProgress(
    itemId = string("itemId"),
    state = string("state"),
    score = double("score"),
    stability = doubleOrNull("stability"),
    difficulty = doubleOrNull("difficulty"),
    dueAtMillis = longOrNull("dueAtMillis"),
    lastReviewedAtMillis = longOrNull("lastReviewedAtMillis"),
    introducedAtMillis = longOrNull("introducedAtMillis"),
    reviewCount = long("reviewCount"),
    lapses = long("lapses"),
    successDays = long("successDays"),
    lastSuccessDay = longOrNull("lastSuccessDay"),
    lastRecallSuccess = boolean("lastRecallSuccess"),
    updatedAt = long("updatedAt"),
    deleted = boolean("deleted"),
    deviceId = stringOrNull("deviceId")
)

private fun SyncedAnswer.toJson() = buildJsonObject {
    put("id", id)
    put("itemId", itemId)
    put("timestampMillis", timestampMillis)
    put("mode", mode)
    put("grade", grade)
    put("stateBefore", stateBefore)
    put("elapsedDays", elapsedDays)
    put("scoreDelta", scoreDelta)
    put("durationMillis", durationMillis)
    put("hints", hints)
    putSyncFields(updatedAt, deleted, deviceId)
}

/**
 * elapsedDays and durationMillis are the only optional numbers here, while hints and scoreDelta
 * must be present.
 */
private fun JsonObject.toAnswer() = SyncedAnswer(
    id = string("id"),
    itemId = string("itemId"),
    timestampMillis = long("timestampMillis"),
    mode = string("mode"),
    grade = string("grade"),
    stateBefore = string("stateBefore"),
    elapsedDays = longOrNull("elapsedDays"),
    scoreDelta = double("scoreDelta"),
    durationMillis = longOrNull("durationMillis"),
    hints = long("hints"),
    updatedAt = long("updatedAt"),
    deleted = boolean("deleted"),
    deviceId = stringOrNull("deviceId")
)

private fun SyncedSetting.toJson() = buildJsonObject {
    put("name", name)
    put("value", value)
    putSyncFields(updatedAt, deleted, deviceId)
}

/**
 * A setting always carries its value as a string, whatever that value stands for.
 */
private fun JsonObject.toSetting() = SyncedSetting(
    name = string("name"),
    value = string("value"),
    updatedAt = long("updatedAt"),
    deleted = boolean("deleted"),
    deviceId = stringOrNull("deviceId")
)

/**
 * Shared tail of every row. Changing a key here requires the same change in every reader.
 */
private fun JsonObjectBuilder.putSyncFields(
    updatedAt: Long,
    deleted: Boolean,
    deviceId: String?
) {
    put("updatedAt", updatedAt)
    put("deleted", deleted)
    put("deviceId", deviceId)
}

/**
 * A missing key, or a value that is not an array, yields an empty list. An array element that is
 * not an object throws.
 */
private fun JsonObject.rows(key: String): List<JsonObject> = (this[key] as? JsonArray)
    ?.map { it.jsonObject }
    .orEmpty()

/**
 * Throws NoSuchElementException when the key is absent, and IllegalArgumentException when the
 * value is an object or an array.
 */
private fun JsonObject.string(key: String): String = getValue(key).jsonPrimitive.content

/**
 * The safe cast returns null for an absent key and for an object or array. JsonNull is itself a
 * primitive, and its contentOrNull is null.
 */
private fun JsonObject.stringOrNull(key: String): String? =
    (this[key] as? JsonPrimitive)?.contentOrNull

/**
 * Throws when the key is absent or when the content does not parse as a Long.
 */
private fun JsonObject.long(key: String): Long = getValue(key).jsonPrimitive.long

private fun JsonObject.longOrNull(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull

/**
 * Throws when the key is absent or when the content does not parse as a Double.
 */
private fun JsonObject.double(key: String): Double = getValue(key).jsonPrimitive.double

private fun JsonObject.doubleOrNull(key: String): Double? =
    (this[key] as? JsonPrimitive)?.doubleOrNull

/**
 * Throws when the key is absent or when the content is neither true nor false.
 */
private fun JsonObject.boolean(key: String): Boolean = getValue(key).jsonPrimitive.boolean

// endregion
