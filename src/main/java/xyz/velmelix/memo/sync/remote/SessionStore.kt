/*
 * Implemented here in memory and over a SecretStore. A null Session means none is held.
 */
package xyz.velmelix.memo.sync.remote

/** Session storage port. */
interface SessionStore {
    fun load(): Session?
    fun save(session: Session?)
}
