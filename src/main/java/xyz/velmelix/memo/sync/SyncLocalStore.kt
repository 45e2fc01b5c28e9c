/*
 * Defines the local storage operations the sync engine needs. These are the device id,
 * transactions, named meta strings, reading unsent changes or a full snapshot, marking changes
 * uploaded, looking up and applying remote records, a post-batch hook and a reset.
 */
package xyz.velmelix.memo.sync

import xyz.velmelix.memo.sync.model.SyncChanges
import xyz.velmelix.memo.sync.model.SyncRecord

/**
 * The device-local plumbing the engine drives, kept tiny so the engine stays platform-agnostic.
 */
interface SyncLocalStore {
    /** This device's id. */
    val deviceId: String

    /** Runs [block] atomically in a transaction. */
    fun <T> transaction(block: () -> T): T

    /**
     * The return type is nullable, so callers must handle a missing value for name.
     */
    fun meta(name: String): String?

    fun putMeta(name: String, value: String)

    /** Local changes not yet uploaded. */
    fun changes(): SyncChanges

    /** Every row, for building a snapshot. */
    fun snapshot(): SyncChanges

    /** Marks [changes] as uploaded. */
    fun markUploaded(changes: SyncChanges)

    fun find(record: SyncRecord): SyncRecord?

    /** Applies a remote [record] locally. */
    fun apply(record: SyncRecord)

    /**
     * Called once a downloaded batch has been applied — a notification hook; the default does nothing.
     */
    fun finishBatch() {}

    /** Drops the local sync state for a new account. */
    fun resetForNewAccount()
}
