/*
 * Keeps inbox entries in a process-local map that save and delete change directly, with each load
 * sorting a fresh copy.
 */
package xyz.velmelix.memo.feature.adding.data

import java.util.LinkedHashMap
import xyz.velmelix.memo.feature.adding.domain.InboxEntry
import xyz.velmelix.memo.feature.adding.domain.InboxRepository

/**
 * Volatile inbox storage keyed by entry id. [loadInbox] returns entries ordered by creation time,
 * then id; [delete] simply removes the entries.
 */
class InMemoryInboxRepository : InboxRepository {

    private val entries = LinkedHashMap<String, InboxEntry>()

    /**
     * Entries with equal creation times fall back to id order, so "a" comes before "b" at 100.
     */
    override fun loadInbox(): List<InboxEntry> =
        entries.values.sortedWith(compareBy(InboxEntry::createdAtMillis, InboxEntry::id))

    override fun save(entries: Collection<InboxEntry>) {
        for (entry in entries) {
            // Keyed by id, so saving an existing id replaces that entry.
            this.entries[entry.id] = entry
        }
    }

    override fun delete(ids: Collection<String>) {
        for (id in ids) entries.remove(id)
    }
}
