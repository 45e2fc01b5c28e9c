/*
 * Storage that ItemAdder saves new Inbox entries to and deletes them from on undo.
 */
package xyz.velmelix.memo.feature.adding.domain

/** Where [InboxEntry]s are stored. */
interface InboxRepository {
    fun loadInbox(): List<InboxEntry>
    fun save(entries: Collection<InboxEntry>)
    fun delete(ids: Collection<String>)
}
