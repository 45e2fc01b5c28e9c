/*
 * Keeps the session only in a field. save(null) clears it, and load() then returns null.
 */
package xyz.velmelix.memo.sync.remote

/** In-memory, non-persistent session store. */
class InMemorySessionStore(private var session: Session? = null) : SessionStore {
    override fun load(): Session? = session
    override fun save(session: Session?) { this.session = session }
}
