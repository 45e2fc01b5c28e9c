/*
 * Writes synced preferences into the setting table with a local timestamp and this device's id,
 * then signals LocalChanges so a sync can pick them up. record handles single changes. seedIfEmpty
 * makes a one-shot bulk copy of non-default values into an empty table. Both share the lazily
 * loaded device id.
 */
package xyz.velmelix.memo.sync.data

import app.cash.sqldelight.Transacter
import xyz.velmelix.memo.core.settings.AppSettingsStore
import xyz.velmelix.memo.sync.LocalChanges
import xyz.velmelix.memo.training.appClock
import xyz.velmelix.memo.training.data.SyncedSettings
import xyz.velmelix.memo.training.db.MemoDatabase

/**
 * Records app-settings changes into the syncable `setting` table.
 *
 * Every synced preference is written here, stamped with a local `updatedAt`/`deviceId` so it
 * participates in last-writer-wins sync like any row. Each recorded value marks
 * [LocalChanges]. [seedIfEmpty] carries a one-time migration of existing settings.
 */
class SqlDelightSettingsRecorder(
    private val database: MemoDatabase,
    private val clock: () -> Long = { appClock().nowMillis() },
) {
    // Resolved on first use only, so building the recorder runs no query; ensureDeviceId runs
    // before the select, whose executeAsOne throws unless exactly one row comes back.
    private val deviceId: String by lazy {
        database.syncMetaQueries.ensureDeviceId()
        database.syncMetaQueries.selectMeta(DEVICE_ID).executeAsOne()
    }

    /** Persists one setting and flags a local change so it syncs to the cloud. */
    fun record(key: String, value: String) {
        // Each call reads the clock again, so a later write of the same key gets a larger
        // updatedAt than an earlier one.
        database.settingsQueries.upsertLocalSetting(key, value, clock(), deviceId)
        LocalChanges.changed()
    }

    /**
     * Records the current synced settings once, while the setting table is still empty.
     * Only values that differ from their defaults are captured, keeping the sync payload
     * minimal. Seeded rows carry [SEED_UPDATED_AT] so values changed later are *newer* and
     * win the merge.
     */
    fun seedIfEmpty(current: AppSettingsStore, defaults: Map<String, String>) {
        // Any existing row, whether seeded or recorded, skips seeding, so this only ever fills a
        // table that has no rows.
        if (database.settingsQueries.countSettings().executeAsOne() > 0) return
        val changed = defaults.keys
            .filter(SyncedSettings::isSynced)
            .mapNotNull { key -> current.getString(key)?.takeIf { it != defaults[key] }?.let { key to it } }
        if (changed.isEmpty()) return
        // All seeded rows are written in one transaction, so a failure leaves the table empty and
        // seeding can run again.
        database.transaction {
            changed.forEach { (key, value) ->
                database.settingsQueries.upsertLocalSetting(key, value, SEED_UPDATED_AT, deviceId)
            }
        }
        // Only reached when at least one row was written.
        LocalChanges.changed()
    }

    private companion object {
        const val DEVICE_ID = "deviceId"

        /** First-writer timestamp for seeded settings — far lower than any real clock. */
        const val SEED_UPDATED_AT = 1L
    }
}
