/*
 * Persists each set's return record and the start day of the last caught-up notice the user has
 * seen.
 */
package xyz.velmelix.memo.training.learning.returning

interface ReturnStore {
    fun load(setId: String): ReturnRecord?

    fun save(setId: String, record: ReturnRecord?)

    fun noticeSeen(setId: String): Long?

    fun markNoticeSeen(setId: String, startDay: Long)

    var simulatedSinceMillis: Long?
}
