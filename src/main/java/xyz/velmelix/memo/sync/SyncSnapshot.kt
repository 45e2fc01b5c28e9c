/*
 * Serializes a snapshot index to UTF-8 JSON bytes and parses it back, rejecting format versions
 * above 1. It also splits a changeset into chunks with a capped record count. The encoder always
 * writes version 1, which the decoder's check accepts, so the two round-trip.
 */
package xyz.velmelix.memo.sync

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import xyz.velmelix.memo.sync.model.SyncChanges
import xyz.velmelix.memo.sync.model.SyncedAnswer
import xyz.velmelix.memo.sync.model.SyncedInboxEntry
import xyz.velmelix.memo.sync.model.SyncedItem
import xyz.velmelix.memo.sync.model.SyncedProgress
import xyz.velmelix.memo.sync.model.SyncedSet
import xyz.velmelix.memo.sync.model.SyncedSetting

/**
 * Writes format version 1 and the index fields under short keys that decodeSnapshotIndex reads
 * back by the same names.
 */
fun SnapshotIndex.encode(): ByteArray {
    val json = buildJsonObject {
        put("v", SnapshotIndex.FORMAT_VERSION)
        put("device", deviceId)
        put("createdAt", createdAt)
        put("parts", parts)
        // `covers` is serialized as a JSON object even when empty — a snapshot with
        // no covers decodes back to an empty map, and there's no "absent" state.
        put("covers", buildJsonObject { covers.forEach { (device, seq) -> put(device, seq) } })
    }
    return json.toString().encodeToByteArray()
}

fun decodeSnapshotIndex(bytes: ByteArray): SnapshotIndex {
    val root = Json.parseToJsonElement(bytes.decodeToString()).jsonObject
    val version = root.getValue("v").jsonPrimitive.int
    // Only versions above 1 are rejected. Every key read below must be present, since getValue
    // throws when one is missing.
    if (version > SnapshotIndex.FORMAT_VERSION) throw UnsupportedSyncFormatException(version)
    return SnapshotIndex(
        deviceId = root.getValue("device").jsonPrimitive.content,
        createdAt = root.getValue("createdAt").jsonPrimitive.long,
        parts = root.getValue("parts").jsonPrimitive.int,
        covers = (root.getValue("covers") as JsonObject).mapValues { it.value.jsonPrimitive.long },
    )
}

/**
 * Split a flat [SyncChanges] into several, each carrying at most [maxRecords]
 * records total (summed across the six tables). An empty changeset yields a
 * single empty changeset.
 */
fun SyncChanges.chunked(maxRecords: Int): List<SyncChanges> {
    require(maxRecords >= 1)
    if (isEmpty) return listOf(this)
    // Records are split in the order all() returns them, so one table can span several chunks, and
    // each chunk is then regrouped by record type. For example, 5 records with maxRecords 2 give
    // chunks of 2, 2 and 1.
    return all().chunked(maxRecords).map { group ->
        SyncChanges(
            sets = group.filterIsInstance<SyncedSet>(),
            items = group.filterIsInstance<SyncedItem>(),
            progress = group.filterIsInstance<SyncedProgress>(),
            answers = group.filterIsInstance<SyncedAnswer>(),
            inbox = group.filterIsInstance<SyncedInboxEntry>(),
            settings = group.filterIsInstance<SyncedSetting>(),
        )
    }
}
