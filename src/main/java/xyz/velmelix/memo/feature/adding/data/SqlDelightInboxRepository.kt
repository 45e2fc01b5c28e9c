/*
 * Stores inbox entries through SqlDelight queries, stamping each write with the clock time and
 * this device's id. Deletes mark rows instead of removing them. Each batch runs inside one
 * transaction and then notifies LocalChanges.
 */
package xyz.velmelix.memo.feature.adding.data

import xyz.velmelix.memo.feature.adding.domain.InboxEntry
import xyz.velmelix.memo.feature.adding.domain.InboxRepository
import xyz.velmelix.memo.sync.LocalChanges
import xyz.velmelix.memo.training.appClock
import xyz.velmelix.memo.training.db.MemoDatabase
import xyz.velmelix.memo.training.db.InboxEntity

/**
 * SqlDelight-backed inbox. [save] compares each entry against the stored, non-deleted row and only
 * writes when something actually changed, so unchanged entries are not re-stamped.
 */
class SqlDelightInboxRepository(
    private val database: MemoDatabase,
    private val deviceId: String,
    private val clock: () -> Long = { appClock().nowMillis() },
) : InboxRepository {

    private val queries get() = database.inboxQueries

    override fun loadInbox(): List<InboxEntry> =
        queries.selectAllInbox().executeAsList().map { it.toEntry() }

    override fun save(entries: Collection<InboxEntry>) {
        if (entries.isEmpty()) return
        // Read once, so every row written in this call gets the same update time.
        val now = clock()
        database.transaction {
            for (entry in entries) {
                val current = queries.selectInbox(entry.id).executeAsOneOrNull()
                // A row marked deleted is always rewritten, even when its fields match the entry.
                if (current != null && current.deleted == 0L && current.toEntry() == entry) continue
                queries.upsertInbox(
                    entry.id,
                    entry.setId,
                    entry.front,
                    entry.example,
                    entry.source,
                    entry.createdAtMillis,
                    now,
                    0,
                    deviceId,
                )
            }
        }
        // This also runs when every entry was skipped.
        LocalChanges.changed()
    }

    override fun delete(ids: Collection<String>) {
        if (ids.isEmpty()) return
        val now = clock()
        database.transaction {
            // Ids without a stored row are passed to the query unchecked.
            for (id in ids) queries.markInboxDeleted(now, deviceId, id)
        }
        LocalChanges.changed()
    }
}

/*
 * Maps a stored inbox row to the domain entry.
 */
/**
 * Blank example or source text becomes null, so a stored "" compares equal to an entry holding
 * null.
 */
fun InboxEntity.toEntry(): InboxEntry = InboxEntry(
    id = id,
    setId = setId,
    front = front,
    example = example?.takeIf(String::isNotBlank),
    source = source?.takeIf(String::isNotBlank),
    createdAtMillis = createdAt,
)
